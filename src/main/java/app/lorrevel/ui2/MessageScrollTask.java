/*
 * Runnable with two tasks on an AiTutorPanel, chosen by mode. Mode 0 scrolls the message list to
 * the bottom. Any other mode stops listening and, if the panel is still showing, starts voice
 * input again.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.ScrollView;

import kotlin.jvm.internal.Intrinsics;

public final class MessageScrollTask implements Runnable {
    public final int mode;
    public final AiTutorPanel owner;

    public MessageScrollTask(AiTutorPanel aiTutorPanel, int mode) {
        this.mode = mode;
        this.owner = aiTutorPanel;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                ScrollView scrollView = this.owner.messageScroll;
                if (scrollView == null) {
                    // messageScroll is a late-initialized field, so running mode 0 before it is
                    // set throws UninitializedPropertyAccessException; the throw null after it is
                    // never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("messageScroll");
                    throw null;
                }
                scrollView.fullScroll(View.FOCUS_DOWN);
                return;
            default:
                AiTutorPanel aiTutorPanel = this.owner;
                // stopListening runs even when the panel is hidden, so a hidden panel ends up with
                // listening stopped and voice input not restarted.
                aiTutorPanel.stopListening();
                if (aiTutorPanel.isPanelShowing()) {
                    aiTutorPanel.startVoiceInput();
                    return;
                }
                return;
        }
    }
}
