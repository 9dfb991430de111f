/*
 * Holds the suspended state of QuizRoundRepository.runSync between resumptions. invokeSuspend
 * stores the value it is resumed with, marks the result word, and re-enters runSync with this same
 * object.
 */
package app.lorrevel.ui2;

// Continuation state of a suspending call in QuizRoundRepository.
public final class GateContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object value;
    public int result;
    public final QuizRoundRepository owner;
    public String name;
    public kotlinx.coroutines.sync.Mutex flags;

    public GateContinuation(QuizRoundRepository owner, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object key) {
        value = key;
        // Sets the sign bit of result and leaves its other bits as they were.
        result |= Integer.MIN_VALUE;
        return owner.runSync(this);
    }
}
