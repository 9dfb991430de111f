package c1;

import kotlin.Result;

/**
 * Stand-in for outside code: the short name under which the Java code boxes and reads a Kotlin
 * Result. kotlin.Result's own box and exceptionOrNull are mangled names that Java cannot call, so
 * the value stays here as Kotlin holds it: the result itself, or a kotlin.Result.Failure.
 */
public class e_2<T> {
    public final Object a;

    public e_2(Object value) {
        this.a = value;
    }

    /** Result.exceptionOrNull on an unboxed value. */
    public static Throwable a(Object value) {
        return value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
    }
}
