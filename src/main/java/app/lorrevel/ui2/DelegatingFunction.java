/*
 * One-argument function bound to a receiver, where mode picks the behavior. Mode 0 tests whether a
 * string is in a Set, mode 1 fetches a nested object from a JSONObject, and any other value fails
 * a CompletableJob with the given Throwable and returns Unit.
 */
package app.lorrevel.ui2;

import java.util.Set;

import org.json.JSONObject;

public final class DelegatingFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function1 {
    public final int mode;

    public DelegatingFunction(int arity, Object receiver, Class ownerClass, String ownerName, String signature, int flags, int accessFlags, int mode) {
        // Only the first six arguments reach the superclass; mode is kept here.
        super(arity, receiver, ownerClass, ownerName, signature, flags);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (mode) {
                case 0: {
                    String p0 = (String) arg;
                    return ((Set) receiver).contains(p0);
                }
                case 1: {
                    String p0 = (String) arg;
                    // getJSONObject throws JSONException when the key is missing or does not hold
                    // an object, and sneakyThrow passes it on unchecked.
                    return ((JSONObject) receiver).getJSONObject(p0);
                }
                default: {
                    Throwable p0 = (Throwable) arg;
                    ((kotlinx.coroutines.CompletableJob) receiver).completeExceptionally(p0);
                    return kotlin.Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
