/*
 * Background step that removes one chat turn through TutorRepository and then hands re-rendering
 * to a RecalledReplyTask posted on the given handler. The UI views and shared refs are captured at
 * construction and passed to that task unchanged.
 */
package app.lorrevel.ui2;

import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SaveAndRenderTask implements kotlin.jvm.functions.Function0 {
    public SaveAndRenderTask(kotlinx.coroutines.CoroutineScope coroutineScope, Handler handler, TutorRepository tutorRepository, AiSnapshot round, String taskId, AiTutorPanel view, kotlin.jvm.internal.Ref.BooleanRef receivedText, StringBuilder chatReply, AiStreamPrinter typingBox, LinearLayout typingIndicator, TextView label, kotlin.jvm.internal.Ref.ObjectRef textRef) {
        this.handler = handler;
        this.store = tutorRepository;
        this.round = round;
        this.day = taskId;
        this.view = view;
        this.state = receivedText;
        this.buffer = chatReply;
        this.callback = typingBox;
        this.container = typingIndicator;
        this.label = label;
        this.textRef = textRef;
    }

    // Removes the turn (failures are ignored), then re-renders on the handler's thread.
    @Override
    public final Object invoke() {
        try {
            this.store.removeTurn(this.round, this.day);
        } catch (Throwable e) {
            a.a_2.k(e);
        }
        // Posted only after the removal attempt, so when removal succeeds the render sees the turn
        // already gone.
        this.handler.post(new RecalledReplyTask(this.view, this.round, this.state, this.buffer, this.handler, this.callback, this.container, this.label, this.textRef, this.day));
        return kotlin.Unit.INSTANCE;
    }

    public final Handler handler;
    public final TutorRepository store;
    public final AiSnapshot round;
    /**
     * Holds the constructor's taskId and is passed both to removeTurn and to the render task.
     */
    public final String day;
    public final AiTutorPanel view;
    /**
     * Shared flag, taken from the constructor's receivedText, that the render task reads and may
     * change.
     */
    public final kotlin.jvm.internal.Ref.BooleanRef state;
    public final StringBuilder buffer;
    public final AiStreamPrinter callback;
    public final LinearLayout container;
    public final TextView label;
    public final kotlin.jvm.internal.Ref.ObjectRef textRef;

}
