package app.lorrevel.ui2;

import android.os.Handler;

public final class AppendAndPostTask implements Runnable {
    public final q1.m_2 doneFlag;
    public final StreamBuffer cancelled;
    public final AiTutorPanel state;
    public final AiSnapshot question;
    public final StringBuilder builder;
    public final String text;
    public final q1.m_2 postedFlag;
    public final Handler handler;
    public final AiStreamPrinter callback;

    public AppendAndPostTask(q1.m_2 doneFlag, StreamBuffer cancelled, AiTutorPanel state, AiSnapshot question, StringBuilder builder, String text, q1.m_2 postedFlag, Handler handler, AiStreamPrinter callback) {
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
        // A chunk is dropped once the stream is done or cancelled, the panel is hidden, or the
        // question has left the history, so late text never reaches a stale answer.
        if (this.doneFlag.a || cancelled.finished.get() || !state.isPanelShowing() || !state.history.contains(question)) {
            return;
        }
        builder.append(text);
        q1.m_2 ref = this.postedFlag;
        // Only the first chunk after postedFlag is cleared posts the callback. Later chunks only
        // append, so many chunks share one post.
        if (!ref.a) {
            ref.a = true;
            handler.post(callback);
        }
    }
}
