/*
 * Continuation for ChildModeController.launchApp: its fields keep values across suspension, and
 * label records where to resume.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumeState extends ContinuationImpl {
    public LorreVel store;
    public QuizActivity activity;
    public String text;
    public ResumeQuizCheck session;
    public boolean flag;
    public Object result;
    public int label;
    public final ChildModeController owner;

    public ResumeState(final ChildModeController owner, final Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // Setting the top bit of label marks the call as a resume, so launchApp can tell it apart
        // from a fresh call.
        this.label |= 0x80000000;
        return this.owner.launchApp(null, null, null, this);
    }
}
