/*
 * Runnable that types out an AI reply on the main handler a few characters at a time. Each run
 * moves up to three characters from the shared pending buffer into a lazily created bubble, then
 * reposts itself after 20 ms. Once the buffer is empty it clears the running flag. If a final
 * reply has been stored, it registers the bubble, adds a read-aloud button and finishes the
 * request. It stops early if the stop flag is set, the panel is hidden or the session is no longer
 * cached.
 */
package app.lorrevel.ui2;

import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import kotlin.jvm.internal.Intrinsics;

public final class AiStreamPrinter implements Runnable {
    public final String key;
    public final AiTutorPanel chat;
    public final LinearLayout placeholder;
    public final TextView textView;
    public final AiSnapshot session;
    public final kotlin.jvm.internal.Ref.BooleanRef stopFlag;
    /**
     * Cleared each time the loop ends, whether by abort or by draining the buffer, so the owner
     * can tell that no further post is scheduled.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef runningFlag;
    public final StringBuilder pending;
    /**
     * Holds the streaming bubble once the first chunk arrives, and stays null until then.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef bubbleRef;
    public final Handler handler;
    /**
     * The complete reply. It is set back to null when consumed, so the finishing steps run at most
     * once for a given stored reply.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef finalRef;

    public AiStreamPrinter(kotlin.jvm.internal.Ref.BooleanRef booleanRef, AiTutorPanel aiTutorPanel, AiSnapshot aiSnapshot, kotlin.jvm.internal.Ref.BooleanRef booleanRef2, StringBuilder sb, kotlin.jvm.internal.Ref.ObjectRef objectRef, Handler handler, kotlin.jvm.internal.Ref.ObjectRef objectRef2, LinearLayout placeholder, String key, TextView tv) {
        this.stopFlag = booleanRef;
        this.chat = aiTutorPanel;
        this.session = aiSnapshot;
        this.runningFlag = booleanRef2;
        this.pending = sb;
        this.bubbleRef = objectRef;
        this.handler = handler;
        this.finalRef = objectRef2;
        this.placeholder = placeholder;
        this.key = key;
        this.textView = tv;
    }

    @Override
    public final void run() {
        // An abort leaves any pending text and the stored reply untouched and does not call
        // finishRequest.
        if (this.stopFlag.element || !this.chat.isPanelShowing() || !this.chat.history.isCached(this.session)) {
            this.runningFlag.element = false;
            return;
        }
        if (this.pending.length() > 0) {
            TextView targetBubble = (TextView) this.bubbleRef.element;
            // On the first chunk the placeholder is swapped for an empty AI bubble that later
            // chunks append to.
            if (targetBubble == null) {
                ViewGroup viewGroup = this.chat.messages;
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("messages");
                    throw null;
                }
                viewGroup.removeView(this.placeholder);
                targetBubble = this.chat.addBubble("AI", "", false);
                this.bubbleRef.element = targetBubble;
            }
            // Example: with pending "abcdefg", three characters "abc" are appended and "defg"
            // remains. If the third character is a high surrogate and more text follows, four are
            // taken so a surrogate pair is never split across two runs.
            int take = Math.min(3, this.pending.length());
            if (take < this.pending.length() && Character.isHighSurrogate(this.pending.charAt(take - 1))) {
                take++;
            }
            targetBubble.append(this.pending.substring(0, take));
            this.pending.delete(0, take);
            this.chat.scrollToBottom();
            // Reposting this same instance keeps one loop going until the buffer drains or an
            // abort condition hits.
            this.handler.postDelayed(this, 20L);
        } else {
            this.runningFlag.element = false;
            String reply = (String) this.finalRef.element;
            if (reply != null) {
                this.finalRef.element = null;
                TextView replyBubble = (TextView) this.bubbleRef.element;
                // No chunk was ever streamed, for instance when the reply arrived before any text
                // was buffered. The placeholder is replaced by a bubble holding the whole reply.
                if (replyBubble == null) {
                    ViewGroup viewGroup = this.chat.messages;
                    if (viewGroup == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("messages");
                        throw null;
                    }
                    viewGroup.removeView(this.placeholder);
                    replyBubble = this.chat.addBubble("AI", reply, false);
                }
                // Maps the request key to the question view and the reply bubble, before the
                // read-aloud button is added and the request is closed.
                this.chat.bubblesById.put(this.key, new kotlin.Pair(this.textView, replyBubble));
                this.chat.addReadAloudButton(replyBubble, reply);
                this.chat.finishRequest(this.key);
            }
        }
    }
}
