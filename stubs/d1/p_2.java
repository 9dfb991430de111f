package d1;

import java.util.Collection;
import kotlin.collections.CollectionsKt;

/**
 * Stand-in for outside code: the short name under which the code calls Kotlin's
 * kotlin.collections.CollectionsKt (the MutableCollectionsKt part). Each method hands on to the
 * real one.
 */
public class p_2 {
    /** addAll; the callers give the elements first and the collection they go into second. */
    public static <T> boolean b0(Iterable<T> elements, Collection<? super T> destination) {
        return CollectionsKt.addAll(destination, elements);
    }
}
