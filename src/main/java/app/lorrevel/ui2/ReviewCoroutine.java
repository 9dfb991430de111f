package app.lorrevel.ui2;

/** Continuation state for {@link Dialogs#showToastOnMain}. */
public final class ReviewCoroutine extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks this call as a resumption for showToastOnMain; the low bits keep the
        // state label.
        this.label |= Integer.MIN_VALUE;
        return Dialogs.showToastOnMain(null, null, this);
    }

    public ReviewCoroutine(kotlin.coroutines.Continuation completion) {
        super(completion);
    }
}
