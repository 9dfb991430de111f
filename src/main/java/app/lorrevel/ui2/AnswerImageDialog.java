/*
 * Shows a dialog that fills its window with a WebView, loads an editor page and exposes a
 * JavaScript bridge named AnswerImage to it. The constructor sets things up in a fixed order:
 * window feature and type before content, then WebView settings, client and bridge, then
 * setContentView and loadUrl, because a bridge added after loading reaches the page only on its
 * next load. emptyResponse supplies a blank 404 reply, and readAsset returns a bundled asset as
 * text.
 */
package app.lorrevel.ui2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

public final class AnswerImageDialog extends Dialog {
    public final Context context;
    public final Uri source;
    public final String label;
    public final Function1 onResult;
    public final WebView webView;
    public final Handler mainHandler;

    public AnswerImageDialog(Context host, Uri source, boolean overlay, String label, Function1 onResult) {
        super(host);
        context = host;
        this.source = source;
        this.label = label;
        this.onResult = onResult;
        webView = new WebView(host);
        // Work posted to this handler runs on the UI thread, whichever thread posts it.
        mainHandler = new Handler(Looper.getMainLooper());
        // Feature 1 is FEATURE_NO_TITLE; it has to be requested before setContentView, or the
        // request throws.
        requestWindowFeature(1);
        Window window = getWindow();
        if (window != null) {
            if (overlay) {
                // 2032：以无障碍叠加层窗口显示
                window.setType(2032);
            }
            // Opaque white background (-1) behind the WebView.
            window.setBackgroundDrawable(new ColorDrawable(-1));
        }
        WebSettings settings = webView.getSettings();
        // Scripts may run on the editor page, while file and content URIs stay unreadable from it.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        webView.setWebViewClient(new CropWebViewClient(this));
        webView.addJavascriptInterface(new JsBridge(this), "AnswerImage");
        setContentView(webView);
        webView.loadUrl("https://lorrevel-crop.invalid/editor");
    }

    /**
     * Builds a 404 "Unavailable" reply with an empty UTF-8 text body; each call makes a new
     * stream, because a response body can only be read once.
     */
    public static WebResourceResponse emptyResponse() {
        byte[] bytes = "".getBytes(Charsets.UTF_8);
        ByteArrayInputStream body = new ByteArrayInputStream(bytes);
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Unavailable", MapsKt.emptyMap(), body);
    }

    /**
     * Reads the whole named asset as UTF-8 through a reader with an 8 KB buffer; any Throwable
     * from opening or reading reaches the caller unwrapped, checked ones included, by way of
     * rethrowUnchecked.
     */
    public static final String readAsset(AnswerImageDialog context, String name) {
        try {
            Context host = context.context;
            InputStream stream = host.getAssets().open(name);
            String text;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
            try {
                text = i0.k_2.d0(reader);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    i0.k_2.p(reader, th);
                }
            }
            reader.close();
            return text;
        } catch (Throwable th) {
            // rethrowUnchecked never returns; the throw keyword here only tells the compiler that
            // this path ends.
            throw rethrowUnchecked(th);
        }
    }

    // 不包装地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown
        // unchanged.
        throw (T) thrown;
    }
}
