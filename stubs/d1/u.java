package d1;

import java.util.Set;
import kotlin.collections.SetsKt;

/**
 * Stand-in for outside code: the short name under which the code reads Kotlin's
 * kotlin.collections.EmptySet.INSTANCE (the code uses it as a Set); the field is the real one,
 * as SetsKt.emptySet() gives it.
 */
public final class u {
    public static final Set a = SetsKt.emptySet();
}
