package d1;

import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Stand-in for outside code: a name under which the code calls Kotlin's
 * kotlin.collections.MapsKt. Each method hands on to the real one.
 */
public class MapCopies {
    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static <K, V> Map<K, V> toMap(Iterable<Pair<K, V>> pairs) {
        return MapsKt.toMap(pairs);
    }
}
