package d2

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

abstract class a_2<S : c_2<*>> {
    @JvmField var a_3: Array<S?>? = null // Lazily created on first allocation
    @JvmField var b = 0 // number of allocated (!free) slots
    @JvmField var c = 0 // index the next slot search starts from

    abstract fun c(): S
    abstract fun d(): Array<S?>

    @Suppress("UNCHECKED_CAST")
    fun a(): S {
        // No need for atomic check & update here, since allocated under lock
        return synchronized(this) {
            val slots = a_3.let {
                if (it == null) {
                    d().also { created -> a_3 = created }
                } else if (b >= it.size) {
                    it.copyOf(it.size * 2).also { grown -> a_3 = grown }
                } else it
            }
            var index = c
            var slot: S
            // Wraps at the end; since fewer than size slots are taken, a free one is reached.
            do {
                slot = slots[index] ?: c().also { slots[index] = it }
                index++
                if (index >= slots.size) index = 0
            } while (!(slot as c_2<Any>).a(this)) // stop when a free slot was found and allocated

            c = index
            b++
            slot
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun e(slot: S) {
        // Release slot under lock
        val toResume: Array<Continuation<Unit>?> = synchronized(this) {
            b-- // decrement number of allocated slots
            if (b == 0) c = 0 // reset search index to zero on last free
            (slot as c_2<Any>).b(this) // continuations to resume once we're out of the lock
        }
        // Outside of the lock: wake up the continuations
        for (cont in toResume) {
            // Resumed outside the lock so woken code never runs holding this monitor.
            cont?.resume(Unit)
        }
    }
}
