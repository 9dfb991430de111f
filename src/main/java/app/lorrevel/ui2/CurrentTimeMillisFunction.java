/*
 * Shared zero-argument function reference to System.currentTimeMillis, for code that takes a clock
 * as a Function0.
 */
package app.lorrevel.ui2;

public final class CurrentTimeMillisFunction extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {
    /**
     * Arity 0 and the JVM signature "()J" describe a method that takes no arguments and returns a
     * long.
     */
    public static final CurrentTimeMillisFunction INSTANCE = new CurrentTimeMillisFunction(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Each call reads the wall clock again and boxes the value as a Long.
        return Long.valueOf(System.currentTimeMillis());
    }

    public CurrentTimeMillisFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
