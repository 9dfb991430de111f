/*
 * Dialog click handler with two variants chosen by constructor. Variant 0 abandons the update's
 * package installer session and reports the outcome; variant 1 asks the home activity to require
 * sign-in before acting on the dialog. The index of the clicked button is ignored.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInstaller;

import app.velbetra.android.lorrevel.ChildHomeActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import support.CoroutineUtils;
import support.ResultUtils;

public final class DialogClickHandler2 implements DialogInterface.OnClickListener {
    public final int variant;
    public final Object target;
    public final Object payload;

    /**
     * Variant 1: target is the home activity, payload the dialog passed on after sign-in.
     */
    public DialogClickHandler2(ChildHomeActivity childHomeActivity, AlertDialog alertDialog) {
        this.variant = 1;
        this.target = childHomeActivity;
        this.payload = alertDialog;
    }

    /**
     * Variant 0: target is the update manager, payload the callback that shows a message when
     * abandoning fails.
     */
    public DialogClickHandler2(Function1 function1, UpdateManager updateManager, GateActivityBase gateActivityBase) {
        this.variant = 0;
        this.target = updateManager;
        this.payload = function1;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = this.variant;
        Object obj = this.payload;
        Object obj2 = this.target;
        switch (i2) {
            case 0:
                UpdateManager updateManager = (UpdateManager) obj2;
                Function1 function1 = (Function1) obj;
                // Unit marks success; a thrown error replaces it with a failure value that is
                // checked below.
                Object objAbandonSession = Unit.INSTANCE;
                try {
                    PackageInstaller packageInstaller = updateManager.packageInstaller;
                    Integer num = updateManager.getInstallerSessionId();
                    // With no installer session id there is nothing to abandon, and this counts as
                    // success.
                    if (num != null) {
                        int iIntValue = num.intValue();
                        packageInstaller.abandonSession(iIntValue);
                        // If the system no longer knows the session after abandoning it, the
                        // result is reported to the manager with status 3 and no extra data.
                        if (packageInstaller.getSessionInfo(iIntValue) == null) {
                            updateManager.onInstallResult(iIntValue, 3, null);
                        }
                    }
                } catch (Throwable th) {
                    objAbandonSession = CoroutineUtils.createFailure(th);
                }
                // Any exception while abandoning, including from the result report, makes the user
                // see a message instead of the dialog silently closing.
                if (ResultUtils.exceptionOrNull(objAbandonSession) != null) {
                    function1.invoke("\u8bf7\u5728\u7cfb\u7edf\u5b89\u88c5\u9875\u9762\u5b8c\u6210\u6216\u53d6\u6d88\u5b89\u88c5");
                    break;
                }
                break;
            default:
                ChildHomeActivity childHomeActivity = (ChildHomeActivity) obj2;
                AlertDialog alertDialog = (AlertDialog) obj;
                // The dialog is handed on only through the sign-in step, so its follow-up runs
                // after the user has signed in.
                childHomeActivity.requireSignIn(new DialogAction2(childHomeActivity, alertDialog));
                break;
        }
    }
}
