package d1;

import kotlin.collections.CollectionsKt;

/**
 * Stand-in for outside code: the short name under which the code calls Kotlin's
 * kotlin.collections.CollectionsKt (the IterablesKt part). Each method hands on to the real one.
 */
public class l_2 {
    /** collectionSizeOrDefault with R8's folded default of 10. */
    public static <T> int Z(Iterable<T> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
