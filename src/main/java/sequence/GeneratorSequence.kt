package sequence

/**
 * kotlin.sequences' GeneratorSequence, which the library keeps private: [getInitialValue] gives the
 * first item and [getNextValue] each next one from the last, until either returns null.
 * Iterated by [SequenceIterator].
 */
class GeneratorSequence<T : Any>(
    @JvmField val getInitialValue: () -> T?,
    @JvmField val getNextValue: (T) -> T?
) : Sequence<T> {
    override fun iterator(): Iterator<T> = SequenceIterator(this)
}
