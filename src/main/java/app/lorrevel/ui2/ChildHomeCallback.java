/*
 * Handles activity results for ChildHomeActivity, with kind choosing the handler. Kind 0 receives
 * a map result, which it does not read, and runs the deep-link action that was waiting on it. Any
 * other kind handles the return from first-run setup: it clears the shown flag and refreshes the
 * guide when the activity can still show it.
 */
package app.lorrevel.ui2;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Lifecycle;

import app.velbetra.android.lorrevel.ChildHomeActivity;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class ChildHomeCallback implements ActivityResultCallback<Object> {
    public final int kind;
    public final ChildHomeActivity activity;

    public ChildHomeCallback(ChildHomeActivity childHomeActivity, int i) {
        this.kind = i;
        this.activity = childHomeActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        int i = this.kind;
        ChildHomeActivity childHomeActivity = this.activity;
        switch (i) {
            case 0:
                Map map = (Map) obj;
                Intrinsics.checkNotNullParameter(map, "it");
                ActionTask actionTask = childHomeActivity.pendingDeepLink;
                // The action is taken and cleared before it runs, so a later result cannot run it
                // a second time.
                childHomeActivity.pendingDeepLink = null;
                if (actionTask != null) {
                    actionTask.invoke();
                    return;
                }
                return;
            default:
                ActivityResult activityResult = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(activityResult, "it");
                // The flag is reset before the lifecycle check, so it is cleared even when the
                // guide is not refreshed.
                childHomeActivity.firstRunSetupShown = false;
                // refreshGuide runs only while the activity is alive and at least STARTED.
                if (!childHomeActivity.isFinishing() && !childHomeActivity.isDestroyed()
                        && childHomeActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    childHomeActivity.refreshGuide();
                    return;
                }
                return;
        }
    }
}
