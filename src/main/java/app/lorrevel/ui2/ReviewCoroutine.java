package app.lorrevel.ui2;

/** Continuation state for {@link Dialogs#runSuspending}. */
public final class ReviewCoroutine extends i1.c_2 {
    public Object result;
    public int label;

    @Override
    public final Object k(Object result) {
        this.result = result;
        // The sign bit marks this call as a resumption for runSuspending; the low bits keep the
        // state label.
        this.label |= Integer.MIN_VALUE;
        return Dialogs.runSuspending((Object) null, (Object) null, this);
    }

    public ReviewCoroutine(g1.c_2 completion) {
        super(completion);
    }
}
