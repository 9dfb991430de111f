/*
 * Tears down the answer image dialog's WebView when the dialog closes and, when asked, deletes the
 * image's content URI. Loading is stopped and the AnswerImage JavaScript bridge removed before the
 * view is detached from its parent and destroyed.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

public final class ImageDialogDismissListener implements DialogInterface.OnDismissListener {
    public ImageDialogDismissListener(AnswerImageDialog answerImageDialog, boolean deleteOnDismiss, Context context, Uri uri) {
        this.holder = answerImageDialog;
        this.deleteOnDismiss = deleteOnDismiss;
        this.context = context;
        this.uuid = uri;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        Context context = this.context;
        Uri uri = this.uuid;
        WebView webView = this.holder.webView;
        webView.stopLoading();
        webView.removeJavascriptInterface("AnswerImage");
        ViewParent parent = webView.getParent();
        // Detaching before destroy() keeps the parent layout from holding a destroyed view.
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            viewGroup.removeView(webView);
        }
        webView.destroy();
        // The URI is deleted only when deleteOnDismiss was set, and any failure is caught so
        // dismissal still finishes.
        if (this.deleteOnDismiss) {
            try {
                context.getContentResolver().delete(uri, null, null);
            } catch (Throwable e) {
                a.a_2.k(e);
            }
        }
    }

    public final AnswerImageDialog holder;
    public final boolean deleteOnDismiss;
    public final Context context;
    public final Uri uuid;

}
