/*
 * Error callback that ignores its argument and posts a PollingTask with variant 0 for the dialog
 * to the main looper, so the follow-up runs on the UI thread whatever thread reports the error.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DialogErrorHandler implements Function1 {
    public final AlertDialog $dialog;

    public DialogErrorHandler(AlertDialog alertDialog) {
        this.$dialog = alertDialog;
    }

    @Override
    public final Object invoke(Object obj) {
        new Handler(Looper.getMainLooper()).post(new PollingTask(0, this.$dialog));
        return Unit.INSTANCE;
    }
}
