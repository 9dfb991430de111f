/*
 * Runnable that appends one text chunk to a shared StringBuilder and posts a shared callback on a
 * Handler, unless the stream or the panel has moved on.
 */
package app.lorrevel.ui2;

import android.os.Handler;

public final class AppendAndPostTask implements Runnable {
    public final kotlin.jvm.internal.Ref.BooleanRef doneFlag;
    public final StreamBuffer cancelled;
    public final AiTutorPanel state;
    public final AiSnapshot question;
    public final StringBuilder builder;
    public final String text;
    public final kotlin.jvm.internal.Ref.BooleanRef postedFlag;
    public final Handler handler;
    public final AiStreamPrinter callback;

    public AppendAndPostTask(kotlin.jvm.internal.Ref.BooleanRef doneFlag, StreamBuffer cancelled, AiTutorPanel state, AiSnapshot question, StringBuilder builder, String text, kotlin.jvm.internal.Ref.BooleanRef postedFlag, Handler handler, AiStreamPrinter callback) {
        this.doneFlag = doneFlag;
        this.cancelled = cancelled;
        this.state = state;
        this.question = question;
        this.builder = builder;
        this.text = text;
        this.postedFlag = postedFlag;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Any one of four conditions drops the chunk: the done flag is set, the buffer reports
        // finished, the panel is hidden, or the question is no longer cached in the history.
        if (this.doneFlag.element || cancelled.finished.get() || !state.isPanelShowing() || !state.history.isCached(question)) {
            return;
        }
        builder.append(text);
        kotlin.jvm.internal.Ref.BooleanRef ref = this.postedFlag;
        // Only the first task to find postedFlag false posts the callback; later tasks sharing the
        // flag just append and rely on that pending post until the flag is set back to false.
        if (!ref.element) {
            ref.element = true;
            handler.post(callback);
        }
    }
}
