/*
 * Controls what the local bank WebView may load and how it reacts to page events. When the root
 * page of the LanServer origin finishes loading while the activity is resumed, it hands the page a
 * local token through a script call, or a failure message if getting the token threw. Navigation
 * is limited to a few paths on the local origin, and the template download and parent login paths
 * are handled natively instead of loaded. A crashed renderer closes the activity.
 */
package app.lorrevel.ui2;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.velbetra.android.lorrevel.LocalBankActivity;
import app.valranix.AppUtils;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class LocalBankWebClient extends WebViewClient {
    public final LocalBankActivity activity;
    public final LanServer bank;

    public LocalBankWebClient(LocalBankActivity localBankActivity, LanServer lanServer) {
        this.activity = localBankActivity;
        this.bank = lanServer;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView webView, String url) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        // Only the root page gets the token, and only while the activity is resumed.
        // JSONObject.quote turns the value into a quoted, escaped JavaScript string literal before
        // it is spliced into the script.
        if (url.equals(this.bank.origin + "/") && this.activity.resumed) {
            LanServer lanServer = this.bank;
            Object token;
            try {
                token = lanServer.localToken();
            } catch (Throwable e) {
                token = a.a_2.k(e);
            }
            // The connect script runs only when token isn't a kotlin.Result.Failure; the failure
            // script depends on a separate check of the same value.
            if (!(token instanceof kotlin.Result.Failure)) {
                webView.evaluateJavascript("window.lorrevelConnectLocal(" + JSONObject.quote((String) token) + ")", null);
            }
            if (c1.e_2.a(token) != null) {
                webView.evaluateJavascript("window.lorrevelLocalLoadFailed(" + JSONObject.quote("编辑权限已失效，请重新打开题库") + ")", null);
            }
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(detail, "detail");
        // Returning true tells the WebView that the app has handled the lost renderer, which keeps
        // the app process alive; the WebView is released before the activity finishes.
        this.activity.releaseWebView();
        this.activity.finish();
        return true;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(webView, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        // Returning false lets the WebView load the request and true blocks it; subframe loads of
        // about:blank pass through before the origin check.
        if (!request.isForMainFrame() && Intrinsics.areEqual(request.getUrl().toString(), "about:blank")) {
            return false;
        }
        Uri url = request.getUrl();
        Intrinsics.checkNotNullExpressionValue(url, "getUrl(...)");
        if (LocalBankActivity.isLocalBankUrl(url, this.bank)) {
            boolean allowed;
            // Subframes on the local origin may load only the picker page.
            if (!request.isForMainFrame()) {
                allowed = Intrinsics.areEqual(request.getUrl().getPath(), "/assets/lorrevel-picker.html");
            } else {
                if (Intrinsics.areEqual(request.getUrl().getPath(), "/templates/LorreVel-question-template.xlsx")) {
                    this.activity.saveTemplate();
                    return true;
                }
                String path = request.getUrl().getPath();
                // The hash comparison is only a quick pre-check, and equals makes the final
                // decision. The login dialog opens only when the activity is resumed and
                // canUseBank allows it, but the navigation is blocked either way.
                if (path != null && path.hashCode() == 1589308521 && path.equals("/catalog-parent-login")) {
                    if (this.activity.resumed && this.activity.canUseBank()) {
                        LocalBankActivity localBankActivity = this.activity;
                        AppUtils.showParentLoginDialog(localBankActivity, ManagementAction.LOGIN, new LocalBankCallback(localBankActivity, webView, 1));
                    }
                    return true;
                }
                // In the main frame only the root path loads; any other local path, and every URL
                // off the local origin, is blocked.
                allowed = Intrinsics.areEqual(request.getUrl().getPath(), "/");
            }
            return !allowed;
        }
        return true;
    }
}
