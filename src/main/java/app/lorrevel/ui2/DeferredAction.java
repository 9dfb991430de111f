/*
 * Deferred callbacks bound to a LorreVelOverlay, with kind choosing the body. Kind 0 reports
 * whether the overlay is idle. Kind 2 cancels pending transitions, reads the gate status again to
 * reopen a pending quiz question, and restarts the dismiss polling. Any other kind, including 1,
 * reports whether the submit button may act. The query kinds return a Boolean and kind 2 returns
 * Unit.
 */
package app.lorrevel.ui2;

import android.os.Handler;
import android.view.View;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;


public final class DeferredAction implements Function0<Object> {
    public final int kind;
    public final LorreVelOverlay overlay;

    public DeferredAction(LorreVelOverlay lorreVelOverlay, int i) {
        this.kind = i;
        this.overlay = lorreVelOverlay;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        boolean z2;
        int i = this.kind;
        LorreVelOverlay lorreVelOverlay = this.overlay;
        switch (i) {
            case 0:
                // Idle means no active interaction and no result currently on screen.
                return !lorreVelOverlay.active && !lorreVelOverlay.isResultShowing();
            case 2: {
                app.valranix.ValraNixManager transitionHelper = lorreVelOverlay.transitionHelper;
                PollingTask pollingTask = lorreVelOverlay.dismissRunnable;
                Handler handler = lorreVelOverlay.mainHandler;
                transitionHelper.cancelPending();
                Object state;
                try {
                    // A failure while building the status is captured and treated as no status, so
                    // no question reopens but polling still restarts.
                    state = LorreVelHelper.sharedInstance.buildStatus(lorreVelOverlay.getService());
                } catch (Throwable th) {
                    state = ResultKt.createFailure(th);
                }
                GateState gateState = (GateState) (state instanceof Result.Failure ? null : state);
                // A question is reopened only when the block reason is QUIZ and the settings still
                // hold a pending question.
                if ((gateState != null ? gateState.reason : null) == BlockReason.QUIZ && lorreVelOverlay.settings.getPendingQuestion() != null) {
                    lorreVelOverlay.showQuestion(gateState.roundChoice);
                }
                // Removing before posting leaves exactly one queued copy of the polling task.
                handler.removeCallbacks(pollingTask);
                handler.post(pollingTask);
                break;
            }
            default:
                View view = lorreVelOverlay.container;
                // Every one of these must hold, plus an enabled submit button: container attached,
                // screen unlocked, not active, no result showing and no dialog. Any single failure
                // gives false.
                if (view != null && view.isAttachedToWindow() && lorreVelOverlay.isScreenUnlocked() && !lorreVelOverlay.active && !lorreVelOverlay.isResultShowing() && lorreVelOverlay.dialog == null) {
                    View view2 = lorreVelOverlay.submitButton;
                    if (view2 != null && view2.isEnabled()) {
                        z2 = true;
                        return Boolean.valueOf(z2);
                    }
                }
                z2 = false;
                return Boolean.valueOf(z2);
        }
        return Unit.INSTANCE;
    }
}
