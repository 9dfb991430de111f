package i0;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.velbetra.android.lorrevel.LocalBankActivity;

/**
 * Main-thread tasks of the local bank screen, posted with three captured values; kind picks the
 * one that run performs and fixes the types of first, second and third.
 */
public final class n_2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public n_2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                // Answers the WebView's file chooser. As in LocalBankActivity.finishInternalPicker,
                // the picked uris reach the page only while the screen is resumed and the bank may
                // still be used; otherwise the chooser is answered with null, which the WebView
                // needs before it opens another one.
                ValueCallback<Uri[]> callback = (ValueCallback<Uri[]>) this.first;
                Uri[] uris = (Uri[]) this.second;
                LocalBankActivity activity = (LocalBankActivity) this.third;
                boolean deliver = activity.getResumed() && activity.canUseBank();
                callback.onReceiveValue(deliver ? uris : null);
                return;
            }
            case 2: {
                // A light notice sent by the bank page through StudyBridge.lightNotice. It is
                // shown only while the screen is resumed and the page is still the screen's
                // current WebView, so a notice from a replaced page is dropped.
                LocalBankActivity activity = (LocalBankActivity) this.first;
                WebView webView = (WebView) this.second;
                String message = (String) this.third;
                if (activity.getResumed() && activity.getWebView() == webView) {
                    activity.showMessage(message);
                }
                return;
            }
            default:
                throw new IllegalArgumentException("Unknown task kind " + this.kind);
        }
    }
}
