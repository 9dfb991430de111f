package d1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for outside code: a name under which the code calls Kotlin's
 * kotlin.collections.CollectionsKt and, for arrays, kotlin.collections.ArraysKt. Each method
 * hands on to the real one. Where the callers rely on the class the real function always builds
 * (ArrayList, LinkedHashSet), the result is given back as that class.
 */
public class CollectionUtils {
    @SafeVarargs
    public static <T> ArrayList<T> arrayListOf(T... elements) {
        return CollectionsKt.arrayListOf(elements);
    }

    public static <T> T firstOrNull(List<T> list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static <T> LinkedHashSet<T> intersect(Iterable<T> iterable, Iterable<T> other) {
        return (LinkedHashSet<T>) CollectionsKt.intersect(iterable, other);
    }

    /** The same folded joinToString as d1.j_2.h0. */
    public static String joinToString(byte[] array, Function1<? super Byte, ? extends CharSequence> transform) {
        return j_2.h0(array, transform);
    }

    public static <T> ArrayList<T> plus(Collection<T> collection, Iterable<T> elements) {
        return (ArrayList<T>) CollectionsKt.plus(collection, elements);
    }

    public static List<Character> sorted(char[] array) {
        return ArraysKt.sorted(array);
    }

    public static <T> List<T> sortedWith(Iterable<T> iterable, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(iterable, comparator);
    }

    public static <T> Set<T> toSet(Iterable<T> iterable) {
        return CollectionsKt.toSet(iterable);
    }
}
