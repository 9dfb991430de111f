/*
 * Callback for a dialog on the child home screen. The constructor used fixes kind, and invoke
 * branches on it; both branches dismiss the dialog and return Unit.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;

import app.velbetra.android.lorrevel.ChildHomeActivity;

import kotlin.Unit;
import app.valranix.AppUtils;
import kotlin.jvm.functions.Function0;

public final class DialogAction2 implements Function0 {
    public final int kind;
    public final AlertDialog dialog;
    public final ChildHomeActivity scheduler;

    /**
     * Passing the dialog first selects kind 0, which opens the parent login.
     */
    public DialogAction2(AlertDialog alertDialog, ChildHomeActivity childHomeActivity) {
        this.kind = 0;
        this.dialog = alertDialog;
        this.scheduler = childHomeActivity;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        AlertDialog alertDialog = this.dialog;
        ChildHomeActivity childHomeActivity = this.scheduler;
        switch (i) {
            case 0:
                int initToken = ChildHomeActivity.initToken;
                alertDialog.dismiss();
                // The login dialog opens for the LOGIN action, with an event handler bound to the
                // same activity.
                AppUtils.showParentLoginDialog(childHomeActivity, ManagementAction.LOGIN, new ChildHomeEventHandler(childHomeActivity, 2));
                return unit;
            default:
                int initToken2 = ChildHomeActivity.initToken;
                // Resets the child session before replacing the profile with a newly constructed
                // ChildProfile, then closes the dialog.
                childHomeActivity.getChildSession().reset();
                childHomeActivity.updateProfile(new ChildProfile());
                alertDialog.dismiss();
                return unit;
        }
    }

    /**
     * Passing the activity first selects kind 1, the session reset.
     */
    public DialogAction2(ChildHomeActivity childHomeActivity, AlertDialog alertDialog) {
        this.kind = 1;
        this.scheduler = childHomeActivity;
        this.dialog = alertDialog;
    }
}
