/*
 * Object exposed to JavaScript in a WebView that forwards results to AnswerImageDialog.
 */
package app.lorrevel.ui2;

import android.webkit.JavascriptInterface;

import app.quiz.tasks.DispatchTask;

public final class JsBridge {
    public final AnswerImageDialog host;

    public JsBridge(AnswerImageDialog answerImageDialog) {
        this.host = answerImageDialog;
    }

    @JavascriptInterface
    public final void accept(String text) {
        AnswerImageDialog answerImageDialog = this.host;
        answerImageDialog.mainHandler.post(new DispatchTask(8, answerImageDialog, text));
    }

    @JavascriptInterface
    public final void failed() {
        AnswerImageDialog answerImageDialog = this.host;
        answerImageDialog.mainHandler.post(new monitor.DispatchTask(16, answerImageDialog));
    }
}
