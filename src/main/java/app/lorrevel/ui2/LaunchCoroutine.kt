/*
 * Runs one of three child-home jobs, chosen by mode, inside a coroutine. Mode 0 loads the parent
 * authorization and profile on the IO dispatcher and shows the profile dialog, falling back to an
 * empty or locally held profile on errors. Mode 1 repeats a sync every five seconds while a stored
 * session exists and then refreshes the profile, and any other mode starts monitoring the update
 * install. Cancellation is rethrown rather than swallowed by the catch-all handlers, so the
 * caller's scope can still stop the work.
 */
package app.lorrevel.ui2

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.ChildHomeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class LaunchCoroutine(private val activity: ChildHomeActivity, private val mode: Int) {
    suspend fun run() {
        when (mode) {
            0 -> {
                // 在 IO 线程读取初始状态，界面更新留在当前协程
                try {
                    val (authorization, lists) = withContext(Dispatchers.IO,
                        ChildHomeContinuation(activity, null, 1) as suspend CoroutineScope.() -> Any?
                    ) as Pair<AccountIdentity?, ChildProfile>
                    // The activity may have finished while the IO work ran, so the dialog is shown
                    // only if the activity is still alive.
                    if (!activity.isFinishing) activity.showProfileDialog(authorization, lists, false)
                } catch (e: ParentLoginRequiredException) {
                    // A required parent login is not treated as an error: an empty profile is
                    // shown with the error flag false.
                    if (!activity.isFinishing) activity.showProfileDialog(null, ChildProfile(), false)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (!activity.isFinishing) {
                        // Other failures show the profile the session already holds, with the
                        // error flag set.
                        activity.showProfileDialog(null, activity.getChildSession().profile, true)
                    }
                }
            }
            1 -> {
                // 失败时每 5 秒重试一次，直到成功或不再需要
                while (activity.getChildSession().hasStoredSession()) {
                    val ok = try {
                        withContext(Dispatchers.IO, ChildHomeContinuation(activity, null, 2) as suspend CoroutineScope.() -> Any?) as Boolean
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: ParentLoginRequiredException) {
                        // A required login ends the retries the same way a success does.
                        true
                    } catch (e: Exception) {
                        false
                    }
                    if (ok) break
                    // delay suspends without blocking a thread and ends early if the coroutine is
                    // cancelled.
                    delay(5_000L)
                }
                // This runs once the loop ends, and also when no stored session existed to begin
                // with.
                activity.updateProfile(activity.getChildSession().profile)
            }
            else -> {
                val monitor = (activity.applicationContext as MainApplication).launcherProvider.value as UpdateManager
                monitor.monitorInstall()
            }
        }
    }
}
