/*
 * Runs update-related collection for QuizHomeActivity in one of three modes. Mode 0 renders every
 * latest release. Mode 1 restarts mode 0 each time the activity reaches STARTED, and the remaining
 * mode feeds install state to an AiClient while the activity is resumed.
 */
package app.lorrevel.ui2

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import app.velbetra.android.lorrevel.QuizHomeActivity
import app.lorrevel.ui2.UpdateManager as UpdateMonitor

class QuizHomeLifecycleTask(
    private val activity: QuizHomeActivity,
    private val store: UpdateMonitor,
    private val mode: Int,
) {
    /**
     * Builds mode 0 from arguments in swapped order, as mode 1 does.
     */
    constructor(store: UpdateMonitor, activity: QuizHomeActivity) : this(activity, store, 0)

    // Mode 0 collects the updates; modes 1 and 2 run their work while the activity is started or resumed.
    suspend operator fun invoke() {
        when (mode) {
            0 -> store.latestRelease.collect {
                activity.renderUpdate(it)
            }
            // repeatOnLifecycle cancels collection when the activity drops below the state and
            // restarts it on return.
            1 -> activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                QuizHomeLifecycleTask(store, activity)()
            }
            else -> activity.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                store.installState.collect(AiClient(store, activity, this))
            }
        }
    }
}
