package d1;

import java.util.LinkedHashSet;
import java.util.Set;
import kotlin.collections.SetsKt;

/**
 * Stand-in for outside code: a name under which the code calls Kotlin's
 * kotlin.collections.SetsKt (minusAll and plusAll are minus and plus with a collection,
 * singletonOrEmpty is setOfNotNull with one element). Each method hands on to the real one. Where
 * the callers rely on the class the real function always builds (LinkedHashSet), the result is
 * given back as that class.
 */
public class SetUtils {
    public static LinkedHashSet minus(Set set, Object element) {
        return (LinkedHashSet) SetsKt.minus(set, element);
    }

    public static Set minus(Set set, Iterable elements) {
        return SetsKt.minus(set, elements);
    }

    public static Set minusAll(Set set, Iterable elements) {
        return SetsKt.minus(set, elements);
    }

    public static Set plus(Set set, Object element) {
        return SetsKt.plus(set, element);
    }

    public static Set plus(Set set, Iterable elements) {
        return SetsKt.plus(set, elements);
    }

    public static LinkedHashSet plusAll(Set set, Iterable elements) {
        return (LinkedHashSet) SetsKt.plus(set, elements);
    }

    public static Set setOfNotNull(Object... elements) {
        return SetsKt.setOfNotNull(elements);
    }

    public static Set singletonOrEmpty(Object element) {
        return SetsKt.setOfNotNull(element);
    }
}
