package app.lorrevel.ui2;

import android.content.DialogInterface;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final z1.k_2 sheet;
    public final kotlin.jvm.internal.Ref.BooleanRef answer;

    public DismissListener2(z1.k_2 sheet, kotlin.jvm.internal.Ref.BooleanRef answer) {
        this.sheet = sheet;
        this.answer = answer;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // answer.element is read when the dialog is dismissed, so any change made to it before then is
        // passed on.
        if (sheet.x()) {
            sheet.g(answer.element);
        }
    }
}
