package f1;

import java.util.Comparator;
import kotlin.comparisons.ComparisonsKt;

/**
 * Stand-in for outside code: the short name under which the code reads Kotlin's reverse-order
 * comparator (kotlin.comparisons.ReverseOrderComparator.INSTANCE); c holds the real one, as
 * ComparisonsKt.reverseOrder() returns it.
 */
public class b_2 {
    public static final Comparator c = ComparisonsKt.reverseOrder();
}
