package app.lorrevel.ui2;

// Continuation state of a suspending call in QuizRoundRepository.
public final class GateContinuation extends i1.c_2 {
    public Object value;
    public int result;
    public final QuizRoundRepository owner;
    public String name;
    public h2.a_2 flags;

    public GateContinuation(QuizRoundRepository owner, i1.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object k(Object key) {
        // Records the resume value and sets the top bit of result. Then it re-enters runSync with
        // this same object.
        value = key;
        result |= Integer.MIN_VALUE;
        return owner.runSync(this);
    }
}
