package app.lorrevel.ui2

import kotlinx.coroutines.CoroutineScope
import app.lorrevel.ui2.SyncManager as QuizRoundRepository

/** One of the repository's background jobs; [variant] selects which one runs. */
class DeferredTask(
    val owner: QuizRoundRepository,
    val variant: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (variant) {
            // Any variant other than 0 or 1, including negative values, runs refresh().
            else -> owner.refresh()
        }
    }
}

/*
 * The owner is the family sync manager: its suspending runSync (under the sync mutex) and
 * syncProject are the calls GateContinuation and SyncContinuation resume.
 */

/** A sync run now: the body SyncManager launches from init and launchSync. */
private suspend fun QuizRoundRepository.refresh() = runSync()
