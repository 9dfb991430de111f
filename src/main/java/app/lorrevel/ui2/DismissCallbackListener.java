/*
 * Runs an optional callback when a dialog is dismissed, unless the shared flag shows the dismissal
 * was already handled.
 */
package app.lorrevel.ui2;

import android.content.DialogInterface;

public final class DismissCallbackListener implements DialogInterface.OnDismissListener {
    public final kotlin.jvm.functions.Function0 callback;
    public final kotlin.jvm.internal.Ref.BooleanRef handled;

    public DismissCallbackListener(kotlin.jvm.internal.Ref.BooleanRef booleanRef, kotlin.jvm.functions.Function0 action) {
        this.handled = booleanRef;
        this.callback = action;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        kotlin.jvm.functions.Function0 action;
        // Code holding the same BooleanRef sets it to true to suppress the callback; a null
        // callback does nothing.
        if (!this.handled.element && (action = this.callback) != null) {
            action.invoke();
        }
    }
}
