package i0;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.velbetra.android.lorrevel.LocalBankActivity;

/**
 * The bank screen's main-thread steps, picked by kind: 1 answers the page's file chooser with the
 * picked files (none once the bank may no longer be used), 2 shows a notice the page asked for
 * while that page is still the screen's.
 */
public final class n_2 implements Runnable {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public n_2(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        if (kind == 1) {
            ValueCallback<Uri[]> callback = (ValueCallback<Uri[]>) first;
            LocalBankActivity activity = (LocalBankActivity) third;
            callback.onReceiveValue(activity.canUseBank() ? (Uri[]) second : null);
            return;
        }
        LocalBankActivity activity = (LocalBankActivity) first;
        if (activity.webView == (WebView) second && !activity.isFinishing()) {
            activity.showMessage((String) third);
        }
    }
}
