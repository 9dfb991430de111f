package d1;

import java.util.List;
import kotlin.collections.CollectionsKt;

/**
 * Stand-in for outside code: the short name under which the code reads Kotlin's
 * kotlin.collections.EmptyList.INSTANCE (the code uses it as a List); the field is the real one,
 * as CollectionsKt.emptyList() gives it.
 */
public final class s_2 {
    public static final List a = CollectionsKt.emptyList();
}
