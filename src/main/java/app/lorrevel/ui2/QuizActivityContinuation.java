/*
 * Continuation state for the suspending QuizActivity.checkTimedReturn: the mutable fields hold its
 * locals across suspensions, and invokeSuspend resumes that same call.
 */
package app.lorrevel.ui2;

import android.content.Intent;

import app.velbetra.android.lorrevel.QuizActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class QuizActivityContinuation extends ContinuationImpl {
    public Intent intent;
    public String pendingAction;
    public ChildModeController pendingState;
    public Object result;
    public int resumeLabel;
    public final QuizActivity activity;

    public QuizActivityContinuation(QuizActivity quizActivity, ContinuationImpl completion) {
        super(completion);
        this.activity = quizActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The result is stored and resumeLabel's sign bit is set before re-entering
        // checkTimedReturn with this object as its continuation.
        this.resumeLabel |= Integer.MIN_VALUE;
        return QuizActivity.checkTimedReturn(this.activity, null, this);
    }
}
