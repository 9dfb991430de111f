package d1;

import java.util.List;
import java.util.Set;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for outside code: the short name under which the code calls Kotlin's
 * kotlin.collections.ArraysKt. Each method hands on to the real one.
 */
public class j_2 {
    public static <T> List<T> Z(T[] array) {
        return ArraysKt.asList(array);
    }

    public static <T> List<T> g0(T[] array) {
        return ArraysKt.filterNotNull(array);
    }

    /**
     * joinToString with R8's folded arguments: separator "" (the callers turn a digest into hex),
     * prefix, postfix, limit and truncated left at their defaults ("", "", -1, "...").
     */
    public static String h0(byte[] array, Function1<? super Byte, ? extends CharSequence> transform) {
        return ArraysKt.joinToString(array, "", "", "", -1, "...", transform);
    }

    public static <T> Set<T> j0(T[] array) {
        return ArraysKt.toSet(array);
    }
}
