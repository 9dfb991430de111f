package app.lorrevel.ui2;

import android.content.DialogInterface;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final kotlinx.coroutines.CancellableContinuation sheet;
    public final kotlin.jvm.internal.Ref.BooleanRef answer;

    public DismissListener2(kotlinx.coroutines.CancellableContinuation sheet, kotlin.jvm.internal.Ref.BooleanRef answer) {
        this.sheet = sheet;
        this.answer = answer;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // answer.element is read when the dialog is dismissed, so any change made to it before then is
        // passed on.
        if (sheet.isActive()) {
            sheet.resumeWith(answer.element);
        }
    }
}
