package d2

import kotlin.coroutines.Continuation

/**
 * The slot that [a_2] (kotlinx.coroutines' AbstractSharedFlow) hands out: kotlinx's
 * AbstractSharedFlowSlot, which the library keeps internal. [a] takes a free slot for the flow
 * (allocateLocked), [b] frees it and returns the continuations to resume (freeLocked). Both run
 * under the flow's lock.
 */
abstract class c_2<F> {
    abstract fun a(flow: F): Boolean
    abstract fun b(flow: F): Array<Continuation<Unit>?>
}
