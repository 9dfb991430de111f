/*
 * Handles the dialog button that starts an app update. When updater.gate is not available, it
 * reports a message through reporter, chosen by whether an installer session id exists. When the
 * app may not request package installs, it shows a permission dialog whose positive button uses
 * InstallPermissionListener. Otherwise it shows a progress dialog and hands an
 * UpdateDownloadCoroutine to z1.y.l with the activity's lifecycle scope. It keeps the returned Job
 * so dismissing the dialog cancels it.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

public final class UpdateInstallClickListener implements DialogInterface.OnClickListener {
    public final GateActivityBase activity;
    public final UpdateManager updater;
    public final AppRelease installer;
    public final Function1 reporter;

    public UpdateInstallClickListener(
            final GateActivityBase activity,
            final UpdateManager updater,
            final AppRelease installer,
            final Function1 reporter) {
        this.activity = activity;
        this.updater = updater;
        this.installer = installer;
        this.reporter = reporter;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final UpdateManager updater = this.updater;
        final boolean allowed = updater.gate.isAvailable();
        final Function1 reporter = this.reporter;
        if (!allowed) {
            String s;
            // One fixed message when an installer session id is present, another when it is null.
            if (updater.getInstallerSessionId() != null) {
                s = "\u5b66\u4f34\u6b63\u5728\u5b89\u88c5\u66f4\u65b0\u3002\u8bf7\u5148\u5728\u624b\u673a\u4e0a\u5b8c\u6210\u6216\u53d6\u6d88\u5b89\u88c5\u3002";
            } else {
                s = "\u8bf7\u5148\u5b8c\u5168\u5173\u95ed\u7ba1\u63a7\uff0c\u518d\u66f4\u65b0\u5b66\u4f34";
            }
            reporter.invoke(s);
            return;
        }
        final GateActivityBase activity = this.activity;
        // Without install permission this path shows the request dialog and returns without
        // downloading, so the user has to tap again after granting it.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            final AlertDialog show = new AlertDialog.Builder(activity).setTitle("\u5141\u8bb8\u5b89\u88c5\u66f4\u65b0")
                    .setMessage("\u8bf7\u5141\u8bb8\u5b66\u4f34\u5b89\u88c5\u66f4\u65b0\uff0c\u8fd4\u56de\u540e\u518d\u6b21\u70b9\u51fb\u300c\u4e0b\u8f7d\u5e76\u5b89\u88c5\u300d\u3002")
                    .setNegativeButton("\u53d6\u6d88", null)
                    .setPositiveButton("\u53bb\u6388\u6743",
                            new InstallPermissionListener(reporter, updater, activity))
                    .show();
            activity.trackDialog(show);
            return;
        }
        // The horizontal style gives a determinate bar, which is passed to the coroutine along
        // with the status text view.
        final ProgressBar progressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        final LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(activity.dp(24), activity.dp(12), activity.dp(24), activity.dp(8));
        final TextView textView = activity.addBodyText(linearLayout, "\u6b63\u5728\u4e0b\u8f7d\u66f4\u65b0\u2026", 15,
                ColorPalette.textSecondary);
        final LinearLayout.LayoutParams layout_PARAMS = new LinearLayout.LayoutParams(-1, -2);
        layout_PARAMS.topMargin = activity.dp(12);
        linearLayout.addView(progressBar, layout_PARAMS);
        // The negative button has no listener, so pressing it only dismisses the dialog, and the
        // dismiss listener then cancels the job.
        final AlertDialog show2 = new AlertDialog.Builder(activity).setTitle("\u4e0b\u8f7d\u5e76\u5b89\u88c5").setView(
                linearLayout).setNegativeButton("\u6682\u505c\u4e0b\u8f7d", null)
                .show();
        activity.trackDialog(show2);
        // ObjectRef lets the dismiss lambda read the Job that is assigned after the listener is
        // set; a dismissal before assignment finds null and cancels nothing.
        final kotlin.jvm.internal.Ref.ObjectRef jobRef = new kotlin.jvm.internal.Ref.ObjectRef();
        show2.setOnDismissListener(d -> { kotlinx.coroutines.Job job = (kotlinx.coroutines.Job) jobRef.element; if (job != null) job.cancel(null); });
        // The coroutine receives the updater, installer, reporter, activity, dialog, progress bar
        // and text view.
        jobRef.element = z1.y.l(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(activity), null, null,
                new UpdateDownloadCoroutine(updater, this.installer, reporter, activity, show2, progressBar, textView, null), 3);
    }
}
