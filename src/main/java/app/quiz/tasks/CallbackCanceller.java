package app.quiz.tasks;

import coroutines.Disposable;
import coroutines.PendingRunnable;

public final class CallbackCanceller implements Disposable {

    public final PendingRunnable callback;

    public final HandlerDispatcher dispatcher;

    public CallbackCanceller(HandlerDispatcher handlerDispatcher, PendingRunnable runnable) {
        this.dispatcher = handlerDispatcher;
        this.callback = runnable;
    }

    /**
     * Removes only this one pending runnable; if it already ran, nothing happens.
     */
    @Override
    public final void cancel() {
        this.dispatcher.handler.removeCallbacks(this.callback);
    }
}
