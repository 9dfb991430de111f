/*
 * Serves as either an activity-result callback or a window-insets listener, and kind chooses both
 * the branch and what payload is cast to. For results, kind 0 hands an activity's pending
 * controller the returned data, and other kinds reset a permission setup screen and recheck it.
 * For insets, kind 3 pads an overlay and other kinds pad a view using a plain Context. Each
 * padding adds the system insets to fixed dp margins.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.view.View;

import app.velbetra.android.lorrevel.PermissionSetupActivity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import kotlin.jvm.internal.Intrinsics;
import androidx.core.graphics.Insets;

public final class ResultAndInsetCallback implements ActivityResultCallback, OnApplyWindowInsetsListener {
    public final int kind;
    public final Object payload;

    public ResultAndInsetCallback(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void onActivityResult(Object output) {
        switch (this.kind) {
            case 0:
                GateActivityBase activity = (GateActivityBase) this.payload;
                ActivityResult activityResult = (ActivityResult) output;
                Intrinsics.checkNotNullParameter(activityResult, "result");
                kotlin.jvm.functions.Function1 gateController = activity.controller;
                // The controller is cleared before it is invoked, so each result reaches it at
                // most once and a controller set during the call is not wiped afterwards.
                activity.controller = null;
                if (gateController != null) {
                    // Data is passed only for RESULT_OK (-1); a cancelled or other result code
                    // gives the controller null.
                    gateController.invoke(activityResult.getResultCode() == -1 ? activityResult.getData() : null);
                }
                break;
            default:
                PermissionSetupActivity activity2 = (PermissionSetupActivity) this.payload;
                ((Boolean) output).getClass();
                // The line above throws only if the boolean result is null; runtimePending is
                // cleared whatever the granted flag was.
                activity2.runtimePending = false;
                // Rechecks only while the screen is resumed, so a result arriving in the
                // background just clears runtimePending.
                if (activity2.resumed) {
                    activity2.checkPermissions(false);
                }
                break;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.kind) {
            case 3: {
                LorreVelOverlay overlay = (LorreVelOverlay) this.payload;
                Intrinsics.checkNotNullParameter(view, "view");
                Insets mask = insets.getInsets(655);
                Intrinsics.checkNotNullExpressionValue(mask, "getInsets(...)");
                // Each side is a fixed dp margin plus the matching inset for mask 655. Example:
                // with mask.top at 60 px and dpToPx(24) returning 48, the top padding is 108 px.
                view.setPadding(overlay.dpToPx(20) + mask.left, overlay.dpToPx(24) + mask.top, overlay.dpToPx(20) + mask.right, overlay.dpToPx(16) + mask.bottom);
                // The insets are returned as received, so child views still see them.
                return insets;
            }
            default: {
                Context host = (Context) this.payload;
                Intrinsics.checkNotNullParameter(view, "view");
                Insets mask = insets.getInsets(647);
                Intrinsics.checkNotNullExpressionValue(mask, "getInsets(...)");
                view.setPadding(Dialogs.dpToPx(host, 10) + mask.left, Dialogs.dpToPx(host, 6) + mask.top, Dialogs.dpToPx(host, 10) + mask.right, Dialogs.dpToPx(host, 10) + mask.bottom);
                return insets;
            }
        }
    }
}
