package d1;

import java.util.List;
import java.util.Set;
import kotlin.collections.ArraysKt;

/**
 * Stand-in for outside code: a name under which the code calls Kotlin's
 * kotlin.collections.ArraysKt. Each method hands on to the real one.
 */
public class ArrayUtils {
    public static <T> List<T> asList(T[] array) {
        return ArraysKt.asList(array);
    }

    public static <T> Set<T> toSet(T[] array) {
        return ArraysKt.toSet(array);
    }
}
