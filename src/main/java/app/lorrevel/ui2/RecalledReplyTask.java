/*
 * When history.isCached reports the session, withdraws the in-progress AI reply: it sets the
 * shared flag, empties the stream buffer and cancels the pending timeoutTask. If this panel is
 * showing, it also removes the reply's row and bubbles and finishes the request. Separately, the
 * panel held in activeInstance, if still showing, drops the message and shows a notice that the
 * reply was withdrawn.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.Reference;
import kotlin.jvm.internal.Intrinsics;

public final class RecalledReplyTask implements Runnable {
    public final AiTutorPanel screen;
    public final AiSnapshot session;
    public final kotlin.jvm.internal.Ref.BooleanRef state;
    public final StringBuilder buffer;
    public final Handler handler;
    public final AiStreamPrinter timeoutTask;
    public final LinearLayout row;
    public final TextView statusView;
    public final kotlin.jvm.internal.Ref.ObjectRef textRef;
    public final String text;

    public RecalledReplyTask(AiTutorPanel aiTutorPanel, AiSnapshot aiSnapshot, kotlin.jvm.internal.Ref.BooleanRef booleanRef, StringBuilder sb, Handler handler, AiStreamPrinter aiStreamPrinter, LinearLayout linearLayout, TextView textView, kotlin.jvm.internal.Ref.ObjectRef objectRef, String str) {
        this.screen = aiTutorPanel;
        this.session = aiSnapshot;
        this.state = booleanRef;
        this.buffer = sb;
        this.handler = handler;
        this.timeoutTask = aiStreamPrinter;
        this.row = linearLayout;
        this.statusView = textView;
        this.textRef = objectRef;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AiTutorPanel aiTutorPanel = this.screen;
        if (aiTutorPanel.history.isCached(this.session)) {
            // The flag and the buffer are reset even when the panel is hidden. timeoutTask is
            // removed from handler so it will not run afterwards.
            this.state.element = true;
            this.buffer.setLength(0);
            this.handler.removeCallbacks(this.timeoutTask);
            if (aiTutorPanel.isPanelShowing()) {
                ViewGroup viewGroup = aiTutorPanel.messages;
                // messages and welcome are lateinit views; reading either before it is set throws
                // UninitializedPropertyAccessException.
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("messages");
                    throw null;
                }
                viewGroup.removeView(this.row);
                aiTutorPanel.removeBubble(this.statusView);
                TextView textView = (TextView) this.textRef.element;
                // textRef.element may be null; only a non-null TextView is removed.
                if (textView != null) {
                    aiTutorPanel.removeBubble(textView);
                }
                aiTutorPanel.removeMessage(this.text);
                ViewGroup viewGroup2 = aiTutorPanel.messages;
                if (viewGroup2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("messages");
                    throw null;
                }
                // Once every message is gone, the welcome view is shown again (0 is View.VISIBLE).
                if (viewGroup2.getChildCount() == 0) {
                    View view = aiTutorPanel.welcome;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("welcome");
                        throw null;
                    }
                    view.setVisibility(0);
                }
                aiTutorPanel.finishRequest(this.text);
            }
            // activeInstance is a Reference, so get may return null once the panel is collected;
            // the notice appears only for a live panel that is showing.
            Reference reference = AiTutorPanel.activeInstance;
            if (reference != null) {
                AiTutorPanel aiTutorPanel2 = (AiTutorPanel) reference.get();
                if (aiTutorPanel2 != null && aiTutorPanel2.isPanelShowing()) {
                    AiTutorPanel aiTutorPanel3 = aiTutorPanel;
                    // When showing, this panel already removed the message above, so only a
                    // different active panel removes it here.
                    if (aiTutorPanel2 != aiTutorPanel3) {
                        aiTutorPanel2.removeMessage(this.text);
                    }
                    GateActivityBase gateActivityBase = aiTutorPanel2.host;
                    // The dialog belongs to the active panel's host, which may not be this panel's
                    // host. It tells the user the reply was withdrawn and suggests asking another
                    // question.
                    AlertDialog show = new AlertDialog.Builder(gateActivityBase).setTitle("提示").setMessage("这条 AI 回复已撤回，换个问题试试吧。").setPositiveButton("知道了", null).show();
                    Intrinsics.checkNotNull(show);
                    gateActivityBase.styleDialogButtons(show);
                }
            }
        }
    }
}
