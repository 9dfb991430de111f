package x1;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * Stand-in for outside code: the short name under which the code calls Kotlin's
 * kotlin.sequences.SequencesKt. Each method hands on to the real one.
 */
public class k_2 {
    public static <T> Sequence<T> m0(Iterator<T> iterator) {
        return SequencesKt.asSequence(iterator);
    }

    public static <T, R> Sequence<R> n0(Sequence<T> sequence, Function1<? super T, ? extends R> transform) {
        return SequencesKt.map(sequence, transform);
    }

    public static <T, R> Sequence<R> o0(Sequence<T> sequence, Function1<? super T, ? extends R> transform) {
        return SequencesKt.mapNotNull(sequence, transform);
    }

    public static <T> Sequence<T> p0(Sequence<T> sequence, Sequence<T> elements) {
        return SequencesKt.plus(sequence, elements);
    }

    public static <T> Sequence<T> q0(Sequence<T> sequence, int n) {
        return SequencesKt.take(sequence, n);
    }

    public static <T> List<T> r0(Sequence<T> sequence) {
        return SequencesKt.toList(sequence);
    }

    public static <T> Set<T> t0(Sequence<T> sequence) {
        return SequencesKt.toSet(sequence);
    }
}
