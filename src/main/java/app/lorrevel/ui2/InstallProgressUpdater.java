/*
 * Runnable that pushes one progress value into an install dialog's progress bar. At 100 it
 * switches the status text to the verifying message and hides the dialog's negative button.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class InstallProgressUpdater implements Runnable {
    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    public final int progress;
    public final TextView statusText;

    public InstallProgressUpdater(AlertDialog alertDialog, ProgressBar progressBar, int i, TextView textView) {
        this.dialog = alertDialog;
        this.progressBar = progressBar;
        this.progress = i;
        this.statusText = textView;
    }

    @Override
    public final void run() {
        AlertDialog alertDialog = this.dialog;
        // Nothing happens once the dialog is no longer showing, so an update that arrives after
        // dismissal touches no views.
        if (alertDialog.isShowing()) {
            ProgressBar progressBar = this.progressBar;
            int i = this.progress;
            progressBar.setProgress(i);
            if (i == 100) {
                this.statusText.setText("正在校验安装包…");
                // -2 is AlertDialog.BUTTON_NEGATIVE and 8 is View.GONE; the negative button is
                // hidden once the download reaches 100 and verification begins.
                alertDialog.getButton(-2).setVisibility(8);
            }
        }
    }
}
