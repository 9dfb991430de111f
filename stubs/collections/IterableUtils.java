package collections;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for outside code: a name under which the code calls Kotlin's
 * kotlin.collections.CollectionsKt. Each method hands on to the real one.
 */
public class IterableUtils {
    /**
     * joinToString with R8's mask of defaults: bit 1 = separator (", "), bit 32 = transform (none);
     * prefix, postfix, limit and truncated are always the defaults ("", "", -1, "...").
     */
    public static <T> String joinToString(Iterable<T> iterable, CharSequence separator,
            Function1<? super T, ? extends CharSequence> transform, int mask) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        return CollectionsKt.joinToString(iterable, separator, "", "", -1, "...", transform);
    }
}
