/*
 * Function1 with two behaviours chosen by kind. Kind 0 treats its argument as a String message and
 * posts an i0.n_2 built from the activity, web view and message with runOnUiThread. Any other kind
 * ignores its argument and calls window.lorrevelResumeCatalog() in the page. It does that only
 * while the activity is resumed and this web view is still the activity's current one.
 */
package app.lorrevel.ui2;

import android.app.Activity;
import android.webkit.WebView;

import app.velbetra.android.lorrevel.LocalBankActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LocalBankCallback implements Function1 {
    public final WebView webView;
    public final LocalBankActivity activity;
    public final int kind;

    public LocalBankCallback(final LocalBankActivity activity, final WebView webView, final int n) {
        this.kind = n;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final Object invoke(final Object i) {
        switch (this.kind) {
            case 0: {
                final Activity activity = this.activity;
                final WebView webView = this.webView;
                final String message = (String) i;
                activity.runOnUiThread(new i0.n_2(activity, webView, message, 2));
                return Unit.INSTANCE;
            }
            default: {
                final LocalBankActivity activity2 = this.activity;
                final WebView webView2 = this.webView;
                // Both checks must pass, so a paused activity or a web view that has since been
                // replaced gets no resume call.
                if (activity2.resumed) {
                    final WebView webView3 = activity2.webView;
                    if (webView3 == webView2) {
                        webView2.evaluateJavascript("window.lorrevelResumeCatalog()", null);
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
