package app.lorrevel.ui2

import kotlinx.coroutines.CoroutineScope

/** One of the repository's background jobs; [variant] selects which one runs. */
class DeferredTask(
    val owner: QuizRoundRepository,
    val variant: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (variant) {
            // Never returns: keeps following the store's state for as long as the scope lives.
            0 -> owner.store().dispatcher.collect(Task(9, owner))
            // Any variant other than 0 or 1, including negative values, runs refresh().
            1 -> owner.statusFlag.reset()
            else -> owner.refresh()
        }
    }
}
