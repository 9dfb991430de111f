package d1;

import java.util.LinkedHashSet;
import java.util.Set;
import kotlin.collections.SetsKt;

/**
 * Stand-in for outside code: the short name under which the code calls Kotlin's
 * kotlin.collections.SetsKt. Each method hands on to the real one. Where the callers rely on the
 * class the real function always builds (LinkedHashSet), the result is given back as that class.
 */
public class b0_2 {
    public static <T> LinkedHashSet<T> Z(Set<T> set, T element) {
        return (LinkedHashSet<T>) SetsKt.minus(set, element);
    }

    public static <T> Set<T> a0(Set<T> set, Iterable<T> elements) {
        return SetsKt.minus(set, elements);
    }

    public static <T> LinkedHashSet<T> b0(Set<T> set, Iterable<T> elements) {
        return (LinkedHashSet<T>) SetsKt.plus(set, elements);
    }

    public static <T> Set<T> c0(Set<T> set, T element) {
        return SetsKt.plus(set, element);
    }

    public static <T> Set<T> d0(T element) {
        return SetsKt.setOfNotNull(element);
    }

    @SafeVarargs
    public static <T> Set<T> e0(T... elements) {
        return SetsKt.setOfNotNull(elements);
    }
}
