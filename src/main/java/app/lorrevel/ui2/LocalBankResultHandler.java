/*
 * Receives activity results for LocalBankActivity, and kind chooses how to read them. Kind 0 reads
 * a result Map, kind 1 a WebView file chooser result, and any other value a single picked Uri.
 * Each branch first clears the activity state that marked the request as outstanding, so a result
 * is consumed once.
 */
package app.lorrevel.ui2;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import app.velbetra.android.lorrevel.LocalBankActivity;

import java.util.ArrayList;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class LocalBankResultHandler implements androidx.activity.result.ActivityResultCallback {
    public final int kind;
    public final LocalBankActivity activity;

    public LocalBankResultHandler(LocalBankActivity localBankActivity, int i) {
        this.kind = i;
        this.activity = localBankActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        int i = this.kind;
        Uri uri2 = null;
        Uri[] uriArr = null;
        switch (i) {
            case 0:
                LocalBankActivity localBankActivity = this.activity;
                Map map = (Map) obj;
                Intrinsics.checkNotNullParameter(map, "it");
                // The map is only null-checked; the outcome depends on pendingSource.
                // pendingSource is read and cleared first. If there is no source, or the activity
                // is finishing, the internal picker is closed with null.
                String str = localBankActivity.pendingSource;
                localBankActivity.pendingSource = null;
                if (str == null || localBankActivity.isFinishing()) {
                    localBankActivity.finishInternalPicker(null);
                    break;
                } else {
                    localBankActivity.pendingPermission = str;
                    // When the activity is not resumed, the source stays in pendingPermission and
                    // handlePendingPermission is not called here.
                    if (localBankActivity.resumed) {
                        localBankActivity.handlePendingPermission();
                        break;
                    }
                }
                break;
            case 1:
                LocalBankActivity localBankActivity2 = this.activity;
                androidx.activity.result.ActivityResult result = (androidx.activity.result.ActivityResult) obj;
                Intrinsics.checkNotNullParameter(result, "result");
                localBankActivity2.pickerOpen = false;
                // The WebView callback is taken and cleared up front, so a later result cannot
                // deliver to it again.
                ValueCallback<Uri[]> valueCallback2 = localBankActivity2.filePathCallback;
                localBankActivity2.filePathCallback = null;
                Uri[] parsed = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
                if (parsed != null) {
                    ArrayList arrayList = new ArrayList();
                    int length = parsed.length;
                    int i4 = 0;
                    while (i4 < length) {
                        Uri uri3 = parsed[i4];
                        if (Intrinsics.areEqual(uri3.getScheme(), "content")) {
                            arrayList.add(uri3);
                        }
                        i4++;
                    }
                    Uri[] uriArr2 = (Uri[]) arrayList.toArray(new Uri[0]);
                    if (uriArr2 != null && uriArr2.length != 0) {
                        uriArr = uriArr2;
                    }
                }
                // Delivery is posted to the view's message queue and happens only when both the
                // callback and webView exist.
                if (valueCallback2 != null) {
                    View view = localBankActivity2.webView;
                    if (view != null) {
                        view.post(new i0.n_2(valueCallback2, uriArr, localBankActivity2, 1));
                    }
                }
                break;
            default:
                LocalBankActivity localBankActivity3 = this.activity;
                Uri uri4 = (Uri) obj;
                localBankActivity3.pickerOpen = false;
                // A null Uri, or one with a scheme other than content, sets pendingUri to null
                // before handlePendingUri runs.
                if (uri4 != null && Intrinsics.areEqual(uri4.getScheme(), "content")) {
                    uri2 = uri4;
                }
                localBankActivity3.pendingUri = uri2;
                localBankActivity3.handlePendingUri();
                break;
        }
    }
}
