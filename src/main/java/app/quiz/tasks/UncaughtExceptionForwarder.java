/*
 * A coroutine exception handler that, on Android below API 28, passes each exception to Thread's
 * uncaught-exception pre-handler, found through reflection; on API 28 and above it does nothing.
 * The lookup's outcome is cached in preHandler. The instance itself marks "not looked up yet", so
 * null can mean "looked up, nothing usable found".
 */
package app.quiz.tasks;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class UncaughtExceptionForwarder extends kotlin.coroutines.AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // Holds "this" until the reflective lookup has run, then the found method or null.
    private volatile Object preHandler = this;

    public UncaughtExceptionForwarder() {
        // Registers under CoroutineExceptionHandler.Key, so a coroutine context holding this
        // element uses it as its exception handler.
        super(CoroutineExceptionHandler.Key);
    }

    /** Hands the exception on to forwardUncaught; a failed reflective call is rethrown unchecked. */
    @Override
    public final void handleException(kotlin.coroutines.CoroutineContext context, Throwable exception) {
        try {
            forwardUncaught(exception);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Below API 28, hands the exception to Thread's uncaught-exception pre-handler, found once by reflection. */
    public final void forwardUncaught(Throwable th) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < 28) {
            Object obj = this.preHandler;
            Method preMethod;
            // Two threads can both see the marker and both run the lookup. Each then stores the
            // outcome of the same lookup.
            if (obj == this) {
                Method method;
                try {
                    Method getPreHandler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", null);
                    // A method that is not both public and static counts as absent, because it is
                    // invoked below with a null receiver.
                    if (Modifier.isPublic(getPreHandler.getModifiers()) && Modifier.isStatic(getPreHandler.getModifiers())) {
                        method = getPreHandler;
                    } else {
                        method = null;
                    }
                } catch (Throwable unused) {
                    method = null;
                }

                this.preHandler = method;
                preMethod = method;
            } else {
                preMethod = (Method) obj;
            }

            // With no method, a null return or a return that is not an UncaughtExceptionHandler,
            // the exception is not forwarded.
            Object handler = preMethod != null ? preMethod.invoke(null, null) : null;

            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;

            if (handler instanceof Thread.UncaughtExceptionHandler) {
                uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) handler;
            }

            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), th);
            }
        }
    }
}
