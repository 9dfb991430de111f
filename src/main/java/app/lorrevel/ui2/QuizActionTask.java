/*
 * Function object whose kind selects one quiz action. Kinds 0 and 1 return whether the screen may
 * act, 2 posts work to the UI thread, and 3 updates the gate and leaves the quiz. Any other kind
 * shows a password dialog whose callback is kind 3.
 */
package app.lorrevel.ui2;

import kotlin.jvm.functions.Function0;

import app.velbetra.android.lorrevel.QuizActivity;

import kotlin.Unit;

public final class QuizActionTask implements Function0 {
    public final int kind;
    public final QuizActivity activity;
    public QuizActionTask(QuizActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Object result;
        boolean allowed = true;
        switch(this.kind) {
            case 0: {
                // Kind 0 adds three conditions to kind 1's checks: the static resumed flag must be
                // set, launchIntent must not be the current intent object, and no penalty dialog
                // may be open.
                result = Boolean.valueOf(QuizActivity.resumed && !this.activity.judging && !this.activity.isFeedbackVisible() && this.activity.launchIntent != this.activity.getIntent() && this.activity.penaltyDialog == null ? allowed : false);
                return result;
            }
            case 1: {
                result = Boolean.valueOf(!this.activity.judging && !this.activity.isFeedbackVisible() ? allowed : false);
                return result;
            }
            case 2: {
                this.activity.runOnUiThread(new QuizRunnable(this.activity, 0));
                return Unit.INSTANCE;
            }
            case 3: {
                LorreVel gate = this.activity.lorreVel();
                // Only the state update runs under the gate's lock; the status is built and the
                // launch made after the lock is released, and the task finishes last.
                synchronized(gate) {
                    gate.updateState(new ProfileUpdater(gate, 4));
                }

                LorreVelHelper.launchForReason(this.activity, LorreVelHelper.sharedInstance.buildStatus(this.activity).reason, null);
                this.activity.finishAndRemoveTask();
                return Unit.INSTANCE;
            }
            default: {
                GateActivityBase.showPasswordDialog(this.activity, false, null, null, new QuizActionTask(this.activity, 3), 31);
                return Unit.INSTANCE;
            }
        }
    }
}
