package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizActivity;

/**
 * This continuation holds canResumeTimedReturn's state between suspensions.
 */
public final class QuizContinuation extends i1.c_2 {
    public final QuizActivity activity;

    public Object result;
    public int label;

    public QuizContinuation(QuizActivity activity, i1.c_2 completion) {
        super(completion);
        this.activity = activity;
    }

    @Override
    public final Object k(Object result) {
        this.result = result;
        // The sign bit marks the next call as a resume. The null arguments are passed because the
        // state lives in this object.
        this.label |= Integer.MIN_VALUE;
        return activity.canResumeTimedReturn(null, null, this);
    }
}
