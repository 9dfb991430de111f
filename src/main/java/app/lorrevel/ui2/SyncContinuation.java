/*
 * Continuation for a suspended QuizRoundRepository.syncProject call. Resuming stores the result,
 * sets the top bit of suspendState while keeping its other bits, and calls syncProject again with
 * a null first argument and this object. The other public fields are neither read nor written
 * here.
 */
package app.lorrevel.ui2;

public final class SyncContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final QuizRoundRepository owner;
    public int step;
    public String quizId;
    public String profileKey;
    public ProfileStore profileStore;
    public kotlin.jvm.internal.Ref.ObjectRef pendingRequest;
    public int counter;
    public Object resultValue;
    public int suspendState;

    public SyncContinuation(QuizRoundRepository owner, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.resultValue = result;
        this.suspendState |= Integer.MIN_VALUE;
        return owner.syncProject(null, this);
    }
}
