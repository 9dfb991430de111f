package collections;

import java.util.Collection;
import kotlin.collections.CollectionsKt;

/**
 * Stand-in for outside code: a name under which the code calls Kotlin's
 * kotlin.collections.CollectionsKt. Each method hands on to the real one.
 */
public class CollectionOps {
    /** addAll; the callers give the elements first and the collection they go into second. */
    public static <T> boolean addAll(Iterable<T> elements, Collection<? super T> destination) {
        return CollectionsKt.addAll(destination, elements);
    }
}
