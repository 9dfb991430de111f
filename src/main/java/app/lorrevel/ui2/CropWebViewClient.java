/*
 * Shows an image crop editor inside a WebView by answering requests to a placeholder host. The
 * editor URL, loaded as the main frame, gets an HTML page built from bundled assets and the
 * dialog's label. The page's script then fetches /photo, which this client answers with the bytes
 * of the dialog's source image. Every other request gets an empty response and every navigation is
 * cancelled, so the page can reach only these two URLs.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class CropWebViewClient extends WebViewClient {
    /**
     * Supplies the assets, label, source Uri and Context that both responses are built from.
     */
    public final AnswerImageDialog assetLoader;

    public CropWebViewClient(AnswerImageDialog cropImageDialog) {
        super();
        this.assetLoader = cropImageDialog;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Object result;
        String type;
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        AnswerImageDialog cropImageDialog = this.assetLoader;
        // Only an exact match on the full URL string serves the editor, so a query string or
        // fragment would miss it.
        if (request.isForMainFrame() && Intrinsics.areEqual(request.getUrl().toString(), "https://lorrevel-crop.invalid/editor")) {
            // Styles and dialog markup are located in lorrevel-admin.html by its crop-style marker
            // comments and crop-dialog tag, then placed with lorrevel-crop.js into a new page.
            String string = AnswerImageDialog.readAsset(cropImageDialog, "lorrevel-admin.html");
            String css = y1.i_2.B0(y1.i_2.y0(string, "/* Shared crop styles start */"), "/* Shared crop styles end */");
            String dialogMarkup = y1.i_2.B0(y1.i_2.y0(string, "<dialog class=\"crop-dialog\""), "</dialog>");
            String script = AnswerImageDialog.readAsset(cropImageDialog, "lorrevel-crop.js");
            String dialogBody = y1.p_2.c0(y1.p_2.c0(dialogMarkup, "编辑题目图片", cropImageDialog.label), "编辑中的题目图片", "编辑中的图片");
            // The page's policy allows fetches only to the placeholder host, images only from blob
            // URLs, and only inline script and style. Its script sends the fetched photo through
            // prepareCroppedImage to AnswerImage.accept and calls AnswerImage.failed on any error,
            // including a non-OK /photo response.
            String str = "\n            <!doctype html><html lang=\"zh-CN\"><meta charset=\"utf-8\">\n            <meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n            <meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; connect-src https://lorrevel-crop.invalid; img-src blob:; script-src 'unsafe-inline'; style-src 'unsafe-inline'\">\n            <style>\n            :root{--text:#172033;--muted:#536078;--surface:#fff;--border:#dce1ea;--brand:#514be8;--brand-soft:#eeedff}\n            *{box-sizing:border-box}body{margin:0;font:15px system-ui,sans-serif;color:var(--text)}\n            h2{font-size:20px;margin:0}\n            button{display:inline-flex;align-items:center;justify-content:center;font:inherit;color:var(--text);background:#fff;border:1px solid var(--border);border-radius:9px;padding:5px 10px}\n            button:disabled{opacity:.45}button.primary{background:var(--brand);color:#fff}\n            button svg{width:18px;height:18px;fill:none;stroke:currentColor;stroke-width:2;stroke-linecap:round;stroke-linejoin:round}\n            " + css + "\n            .crop-dialog{inset:0;width:100%;height:100%;margin:0;border:0;border-radius:0}\n            </style><body><dialog class=\"crop-dialog\"" +
                    dialogBody + "</dialog>\n            <script>const $ = id => document.getElementById(id);</script>\n            <script>" + script + "</script>\n            <script>\n            (async () => {\n                const response = await fetch('/photo');\n                if (!response.ok) throw Error('image');\n                const blob = await response.blob();\n                const encoded = await prepareCroppedImage(new File([blob], 'answer', {type: blob.type}));\n                AnswerImage.accept(encoded);\n            })().catch(() => AnswerImage.failed());\n            </script></body></html>\n        ";
            return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(y1.j_2.X(str).getBytes(Charsets.UTF_8)));
        }
        // The photo is served only to a non-main-frame request for exactly the /photo URL, which
        // is the request the page's fetch makes.
        if (request.isForMainFrame() || !Intrinsics.areEqual(request.getUrl().toString(), "https://lorrevel-crop.invalid/photo")) {
            return AnswerImageDialog.emptyResponse();
        }
        Uri uri = cropImageDialog.source;
        Context context = cropImageDialog.context;
        try {
            type = context.getContentResolver().getType(uri);
            // Only JPEG and PNG pass; any other type, or no type from the resolver, ends in the
            // Unsupported image exception.
            if (type != null && !type.equals("image/jpeg") && !type.equals("image/png")) {
                type = null;
            }
            if (type == null) {
                throw new IllegalStateException("Unsupported image");
            }
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                throw new IllegalStateException("Missing image");
            }
            byte[] bytes;
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] byteArray = new byte[16384];
                while (true) {
                    int read = inputStream.read(byteArray);
                    if (read < 0) {
                        break;
                    }
                    // Images larger than 15 MiB are rejected
                    if (byteArrayOutputStream.size() + read > 15728640) {
                        throw new IllegalStateException("Check failed.");
                    }
                    byteArrayOutputStream.write(byteArray, 0, read);
                }
                bytes = byteArrayOutputStream.toByteArray();
            } catch (Throwable readFailure) {
                i0.k_2.p(inputStream, readFailure);
                throw readFailure;
            }
            inputStream.close();
            // A null encoding is passed because the body is binary image data sent with the
            // resolver's MIME type.
            result = new WebResourceResponse(type, null, new ByteArrayInputStream(bytes));
        } catch (Throwable exception) {
            result = a.a_2.k(exception);
        }
        return (WebResourceResponse) (c1.e_2.a(result) != null ? AnswerImageDialog.emptyResponse() : result);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        // Returning true makes the WebView cancel every navigation, so links or redirects in the
        // editor page never load.
        return true;
    }
}
