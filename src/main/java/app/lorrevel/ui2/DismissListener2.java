package app.lorrevel.ui2;

import android.content.DialogInterface;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final z1.k_2 sheet;
    public final q1.m_2 answer;

    public DismissListener2(z1.k_2 sheet, q1.m_2 answer) {
        this.sheet = sheet;
        this.answer = answer;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // answer.a is read when the dialog is dismissed, so any change made to it before then is
        // passed on.
        if (sheet.x()) {
            sheet.g(answer.a);
        }
    }
}
