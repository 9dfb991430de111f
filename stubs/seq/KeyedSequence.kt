package seq

/**
 * Stand-in for outside code: the short name of the merged sequence class the code builds as
 * `KeyedSequence(source, keySelector, 1)`, which is Kotlin's `distinctBy`.
 */
fun <T, K> KeyedSequence(source: Sequence<T>, keySelector: (T) -> K, kind: Int): Sequence<T> =
    source.distinctBy(keySelector)
