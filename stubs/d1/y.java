package d1;

import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Stand-in for outside code: the short name under which the code calls Kotlin's
 * kotlin.collections.MapsKt. Each method hands on to the real one.
 */
public class y {
    /** getValue; the callers give the key first and the map second. */
    public static <K, V> V Z(K key, Map<K, V> map) {
        return MapsKt.getValue(map, key);
    }

    @SafeVarargs
    public static <K, V> LinkedHashMap<K, V> a0(Pair<K, V>... pairs) {
        return MapsKt.linkedMapOf(pairs);
    }

    public static int b0(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    @SafeVarargs
    public static <K, V> Map<K, V> c0(Pair<K, V>... pairs) {
        return MapsKt.mapOf(pairs);
    }

    public static <K, V> Map<K, V> e0(Iterable<Pair<K, V>> pairs) {
        return MapsKt.toMap(pairs);
    }

    public static <K, V> Map<K, V> f0(Map<K, V> map) {
        return MapsKt.toMutableMap(map);
    }
}
