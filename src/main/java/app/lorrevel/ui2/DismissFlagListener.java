package app.lorrevel.ui2;

import android.content.DialogInterface;

/**
 * Only ever sets the shared flag to true and never resets it. The dialog and button index are
 * ignored.
 */
public final class DismissFlagListener implements DialogInterface.OnClickListener {
    public final q1.m_2 flag;

    public DismissFlagListener(q1.m_2 booleanRef) {
        this.flag = booleanRef;
    }

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        this.flag.a = true;
    }
}
