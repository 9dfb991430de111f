package d1;

import java.util.List;
import kotlin.collections.CollectionsKt;

/**
 * Stand-in for outside code: a name under which the code calls Kotlin's
 * kotlin.collections.CollectionsKt. Each method hands on to the real one.
 */
public class CollectionUtils2 {
    public static <T> List<T> toList(Iterable<T> iterable) {
        return CollectionsKt.toList(iterable);
    }
}
