/*
 * Function0 that runs one of five PermissionSetupActivity actions, chosen by mode: start removing
 * the root grant, copy the passcode to the clipboard, run a forced recheck, ask to confirm
 * removal, or do a plain recheck. Modes 0 and 3 are ignored while the activity's removingRoot flag
 * is set, so a removal in progress cannot be started twice or confirmed again.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;

import app.velbetra.android.lorrevel.PermissionSetupActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class PermissionSetupActions implements Function0 {
    public final int mode;
    public final PermissionSetupActivity activity;

    public PermissionSetupActions(PermissionSetupActivity permissionSetupActivity, int mode) {
        this.mode = mode;
        this.activity = permissionSetupActivity;
    }

    @Override
    public final Object invoke() {
        int mode = this.mode;
        Unit unit = Unit.INSTANCE;
        PermissionSetupActivity activity = this.activity;
        switch (mode) {
            case 0:
                if (!activity.removingRoot) {
                    // The flag is set before the coroutine starts, so a second tap during removal
                    // falls through; status is cleared and permissions are rechecked so the screen
                    // reflects the new state right away.
                    activity.removingRoot = true;
                    activity.status = null;
                    activity.checkPermissions(false);
                    z1.y.l(activity.scope, null, null, (scope, cont) -> new PermissionSetupCoroutine(activity, 1).run(cont), 3);
                }
                return unit;
            case 1: {
                int requestCode = PermissionSetupActivity.REQUEST_CODE;
                Intrinsics.checkNotNullParameter(activity, "context");
                activity.getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("自律宝口令", Dialogs.buildPasscode(activity)));
                activity.showMessage("已复制口令");
                return unit;
            }
            case 2:
                // needsRecheck is cleared before the check, so this recheck counts as the one that
                // was pending.
                activity.needsRecheck = false;
                activity.checkPermissions(false);
                return unit;
            case 3:
                if (!activity.removingRoot) {
                    // The confirmation does nothing by itself; removal runs only through the
                    // positive button's DialogClickListener in mode 2.
                    AlertDialog alertDialogShow = new AlertDialog.Builder(activity).setTitle("解除普通管理员授权？").setMessage("解除后会保留题库和设置。").setNegativeButton("取消", null).setPositiveButton("确认解除", new DialogClickListener(2, activity)).show();
                    Intrinsics.checkNotNullExpressionValue(alertDialogShow, "show(...)");
                    activity.styleDialogButtons(alertDialogShow);
                }
                return unit;
            default: {
                int requestCode = PermissionSetupActivity.REQUEST_CODE;
                // Any other mode just re-runs the permission check.
                activity.checkPermissions(false);
                return unit;
            }
        }
    }
}
