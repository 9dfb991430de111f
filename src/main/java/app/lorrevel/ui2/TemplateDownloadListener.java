/*
 * WebView download listener that calls saveTemplate only when isLocalBankUrl accepts the URI and
 * its path is exactly the template path; every other download is ignored.
 */
package app.lorrevel.ui2;

import android.net.Uri;
import android.webkit.DownloadListener;

import app.velbetra.android.lorrevel.LocalBankActivity;

import kotlin.jvm.internal.Intrinsics;

public final class TemplateDownloadListener implements DownloadListener {
    public final LocalBankActivity activity;
    public final LanServer bankLoader;

    public TemplateDownloadListener(LocalBankActivity activity, LanServer bankLoader) {
        super();
        this.activity = activity;
        this.bankLoader = bankLoader;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // A null url throws here, before parsing.
        Intrinsics.checkNotNull(url);
        Uri uri = Uri.parse(url);
        if(LocalBankActivity.isLocalBankUrl(uri, this.bankLoader) && Intrinsics.areEqual(uri.getPath(), "/templates/LorreVel-question-template.xlsx")) {
            this.activity.saveTemplate();
        }
    }
}
