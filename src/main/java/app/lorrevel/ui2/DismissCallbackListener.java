package app.lorrevel.ui2;

import android.content.DialogInterface;

/**
 * On dismiss, the callback runs only if the handled flag is still false and a callback exists.
 * Another path can set the flag to skip it.
 */
public final class DismissCallbackListener implements DialogInterface.OnDismissListener {
    public final p1.a_2 callback;
    public final q1.m_2 handled;

    public DismissCallbackListener(q1.m_2 booleanRef, p1.a_2 action) {
        this.handled = booleanRef;
        this.callback = action;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        p1.a_2 action;
        if (!this.handled.a && (action = this.callback) != null) {
            action.a();
        }
    }
}
