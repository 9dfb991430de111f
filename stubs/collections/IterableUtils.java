package collections;

import kotlin.jvm.functions.Function1;

/**
 * Stand-in for outside code: a name under which the code calls Kotlin's
 * kotlin.collections.CollectionsKt. Each method hands on to the real one.
 */
public class IterableUtils {
    /** The same joinToString with R8's mask of defaults as d1.k_2.o0. */
    public static <T> String joinToString(Iterable<T> iterable, CharSequence separator,
            Function1<? super T, ? extends CharSequence> transform, int mask) {
        return d1.k_2.o0(iterable, separator, transform, mask);
    }
}
