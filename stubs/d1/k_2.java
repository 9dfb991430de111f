package d1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;

/**
 * Stand-in for outside code: the short name under which the code calls Kotlin's
 * kotlin.collections.CollectionsKt (the ___CollectionsKt part). Each method hands on to the real
 * one. Where the callers rely on the class the real function always builds (ArrayList), the
 * result is given back as that class.
 */
public class k_2 {
    public static <T> List<T> B0(Iterable<T> iterable) {
        return CollectionsKt.toList(iterable);
    }

    public static <T> ArrayList<T> C0(Iterable<T> iterable) {
        return (ArrayList<T>) CollectionsKt.toMutableList(iterable);
    }

    public static <T> Set<T> E0(Iterable<T> iterable) {
        return CollectionsKt.toSet(iterable);
    }

    public static <T, R> List<Pair<T, R>> F0(Iterable<T> iterable, Iterable<R> other) {
        return CollectionsKt.zip(iterable, other);
    }

    public static <T> Sequence<T> c0(Iterable<T> iterable) {
        return CollectionsKt.asSequence(iterable);
    }

    public static <T> ArrayList<List<T>> d0(Iterable<T> iterable, int size) {
        return (ArrayList<List<T>>) CollectionsKt.chunked(iterable, size);
    }

    public static <T> boolean e0(Iterable<T> iterable, T element) {
        return CollectionsKt.contains(iterable, element);
    }

    public static <T> List<T> f0(Iterable<T> iterable) {
        return CollectionsKt.distinct(iterable);
    }

    public static <T> List<T> g0(Iterable<T> iterable, int n) {
        return CollectionsKt.drop(iterable, n);
    }

    public static <T> List<T> h0(List<T> list, int n) {
        return CollectionsKt.dropLast(list, n);
    }

    public static <T> T i0(Iterable<T> iterable) {
        return CollectionsKt.first(iterable);
    }

    public static <T> T j0(List<T> list) {
        return CollectionsKt.first(list);
    }

    public static <T> T k0(List<T> list) {
        return CollectionsKt.firstOrNull(list);
    }

    public static <T> T l0(List<T> list, int index) {
        return CollectionsKt.getOrNull(list, index);
    }

    public static <T> Set<T> m0(Iterable<T> iterable, Iterable<T> other) {
        return CollectionsKt.intersect(iterable, other);
    }

    /**
     * joinToString with R8's mask of defaults: bit 1 = separator (", "), bit 32 = transform (none);
     * prefix, postfix, limit and truncated are always the defaults ("", "", -1, "...").
     */
    public static <T> String o0(Iterable<T> iterable, CharSequence separator,
            Function1<? super T, ? extends CharSequence> transform, int mask) {
        if ((mask & 1) != 0) {
            separator = ", ";
        }
        if ((mask & 32) != 0) {
            transform = null;
        }
        return CollectionsKt.joinToString(iterable, separator, "", "", -1, "...", transform);
    }

    public static <T> T p0(List<T> list) {
        return CollectionsKt.last(list);
    }

    public static <T> List<T> r0(Iterable<T> iterable, Iterable<T> elements) {
        return CollectionsKt.minus(iterable, elements);
    }

    public static <T> ArrayList<T> s0(Collection<T> collection, Iterable<T> elements) {
        return (ArrayList<T>) CollectionsKt.plus(collection, elements);
    }

    public static <T> List<T> t0(Collection<T> collection, T element) {
        return CollectionsKt.plus(collection, element);
    }

    public static <T extends Comparable<? super T>> List<T> u0(Iterable<T> iterable) {
        return CollectionsKt.sorted(iterable);
    }

    public static <T> List<T> v0(Iterable<T> iterable, Comparator<? super T> comparator) {
        return CollectionsKt.sortedWith(iterable, comparator);
    }

    public static long w0(Iterable<Long> iterable) {
        return CollectionsKt.sumOfLong(iterable);
    }

    public static <T> List<T> x0(Iterable<T> iterable, int n) {
        return CollectionsKt.take(iterable, n);
    }
}
