/*
 * Runs one of two quiz-home actions chosen by caseIndex: 0 checks for updates and reports through
 * showMessage, and any other value captures session usage, notifies the registered change listener
 * and shows a reset message.
 */
package app.lorrevel.ui2

import app.velbetra.android.lorrevel.QuizHomeActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DailyQuotaResetJob(
    private val activity: QuizHomeActivity,
    private val caseIndex: Int,
) {

    public suspend fun run(): Any = when (caseIndex) {
        0 -> reportWithToast()
        else -> resetQuota()
    }

    private suspend fun reportWithToast(): Any {
        checkForUpdates(activity, activity::showMessage)
        return Unit
    }

    private suspend fun resetQuota(): Any {
        // captureUsage runs on the IO dispatcher, and the listener and message wait until it has
        // finished.
        withContext(Dispatchers.IO) {
            activity.session.captureUsage()
        }
        ServiceRegistry.getChangeListener()?.invoke()
        activity.showMessage("今天的额度已重置")
        return Unit
    }
}
