/*
 * Continuation for a suspended call to QuizActivity.canResumeTimedReturn. Resuming stores the
 * result, sets the top bit of label while keeping its other bits, and calls that method again with
 * null arguments and this object.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizActivity;

public final class QuizContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public final QuizActivity activity;

    public Object result;
    public int label;

    public QuizContinuation(QuizActivity activity, kotlin.coroutines.jvm.internal.ContinuationImpl completion) {
        super(completion);
        this.activity = activity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return activity.canResumeTimedReturn(null, null, this);
    }
}
