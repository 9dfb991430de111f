package app.quiz.tasks

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

/**
 * Creates [Handler]s that are used as the event loop for [HandlerDispatcher].
 *
 * @suppress
 */
object MainThreadHandlers {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Failures are caught and dropped, so loading this object never throws even when the
        // handler or dispatcher cannot be built.
        runCatching { HandlerDispatcher(createMainHandler(Looper.getMainLooper()), false) }.getOrNull()
    }

    /**
     * Creates an asynchronous handler for [looper]: through `Handler.createAsync` on API 28+,
     * otherwise through the hidden `Handler(Looper, Handler.Callback, boolean)` constructor.
     *
     * @param looper a main thread looper object.
     *
     * @return the asynchronous handler, or a plain [Handler] when the hidden constructor is absent.
     */
    @JvmStatic
    fun createMainHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= 28) {
            // On API 28+ the handler comes from the public `createAsync` factory, looked up by
            // reflection, so its messages are asynchronous.
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }

        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType,
            )
        } catch (ex: NoSuchMethodException) {
            // Hidden constructor absent. Fall back to a plain handler.
            return Handler(looper)
        }

        // The null callback leaves dispatch to the handler itself, and `true` marks the handler
        // asynchronous.
        return constructor.newInstance(looper, null, true)
    }
}
