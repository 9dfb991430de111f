package sequence

/**
 * Iterator over a [GeneratorSequence]. [nextState] is -2 before the first item,
 * -1 when the next item is still to be computed, 0 when the sequence is done and 1 when [nextItem] is ready.
 */
class SequenceIterator<T : Any>(@JvmField val sequence: GeneratorSequence<T>) : Iterator<T> {
    @JvmField
    var nextItem: T? = null

    @JvmField
    var nextState: Int = -2

    fun computeNext() {
        // A null from the sequence ends iteration for good (state 0). Otherwise the last item
        // seeds the next one.
        val item = if (nextState == -2) sequence.getInitialValue() else sequence.getNextValue(nextItem!!)
        nextItem = item
        nextState = if (item == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (nextState < 0) computeNext()

        return nextState == 1
    }

    override fun next(): T {
        if (nextState < 0) computeNext()

        if (nextState == 0) throw NoSuchElementException()

        @Suppress("UNCHECKED_CAST")
        val result = nextItem as T
        // Back to -1, so the next hasNext or next call computes from this item.
        nextState = -1
        return result
    }
}
