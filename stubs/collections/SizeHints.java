package collections;

import kotlin.collections.CollectionsKt;

/**
 * Stand-in for outside code: a name under which the code calls Kotlin's
 * kotlin.collections.CollectionsKt (the IterablesKt part). Each method hands on to the real one.
 */
public class SizeHints {
    /** collectionSizeOrDefault with R8's folded default of 10. */
    public static <T> int sizeHint(Iterable<T> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
