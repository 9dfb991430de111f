/*
 * Implements DisposableHandle for a scheduled callback: dispose() passes the stored Runnable to
 * removeCallbacks on the dispatcher's handler, which withdraws a run that has not happened yet.
 */
package app.quiz.tasks;

import kotlinx.coroutines.DisposableHandle;
import java.lang.Runnable;

public final class CallbackCanceller implements DisposableHandle {

    public final Runnable callback;

    public final HandlerDispatcher dispatcher;

    public CallbackCanceller(HandlerDispatcher handlerDispatcher, Runnable runnable) {
        this.dispatcher = handlerDispatcher;
        this.callback = runnable;
    }

    @Override
    public final void dispose() {
        this.dispatcher.handler.removeCallbacks(this.callback);
    }
}
