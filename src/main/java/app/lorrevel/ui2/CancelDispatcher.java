/*
 * Dialog cancel listener that sends a cancel to one of two targets, chosen by kind. Kind 0 treats
 * the target as an ImagePickerDialog and finishes it with a null Uri, and any other kind runs the
 * target as a DeferredAction.
 */
package app.lorrevel.ui2;

import android.content.DialogInterface;

import monitor.DeferredAction;

public final class CancelDispatcher implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Object target;

    public CancelDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        // The target's type must match kind, or the cast throws ClassCastException when the dialog
        // is cancelled.
        switch (this.kind) {
            case 0:
                ((ImagePickerDialog) this.target).finishWithUri(null);
                return;
            default:
                ((DeferredAction) this.target).invoke();
                return;
        }
    }
}
