/*
 * Runs one of two UI actions of the app selection screen, chosen by step: step 0 saves the draft
 * selection in the background, and any other step dismisses the open dialog.
 */
package app.lorrevel.ui2;

public final class AppSelectionAction implements kotlin.jvm.functions.Function0 {

    public AppSelectionAction(app.velbetra.android.lorrevel.AppSelectionActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    public final int step;

    public final app.velbetra.android.lorrevel.AppSelectionActivity activity;

    @Override
    public final Object invoke() {
        switch (step) {
            case 0:
                // Taps are ignored while control is inactive, while a save is already running, or
                // when checkControlStopped reports true.
                if (!activity.controlActive || activity.busy || activity.checkControlStopped()) return kotlin.Unit.INSTANCE;
                if (activity.isFirstRunSetup() && !app.lorrevel.ui2.GateHelpers.shouldPromptSetup(activity)) {
                    activity.finish();
                    return kotlin.Unit.INSTANCE;
                }
                final app.lorrevel.ui2.AppManagementSelection newSelection = activity.draftState;
                if (newSelection == null) kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("draft");
                // busy is set and the views are refreshed before the coroutine starts, so a second
                // tap hits the busy check above instead of launching a second save.
                activity.busy = true;
                activity.updateViews();
                z1.Coroutines.launch(activity.scope, null, null, (scope, cont) -> new monitor.BackgroundTaskLambda(3, activity, newSelection).invoke(scope, (kotlin.coroutines.Continuation) cont), 3);
                return kotlin.Unit.INSTANCE;
            default:
                android.app.Dialog dialog = activity.dialog;
                if (dialog != null) dialog.dismiss();
                return kotlin.Unit.INSTANCE;
        }
    }
}
