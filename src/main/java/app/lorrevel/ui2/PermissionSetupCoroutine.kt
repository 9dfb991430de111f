/*
 * Runs one of three permission-screen tasks, chosen by variant. Variant 0 watches the
 * accessibility connection, and 1 runs PermissionSetupJob on Dispatchers.IO and stores its result
 * as status. Any other value refreshes the permission status and may move first-run setup on to
 * home hints. The paths for variants 1 and other values end by calling checkPermissions(false),
 * but only while the activity is resumed and not finishing.
 */
package app.lorrevel.ui2

import app.velbetra.android.lorrevel.PermissionSetupActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class PermissionSetupCoroutine(
    private val activity: PermissionSetupActivity,
    private val variant: Int
) {
    suspend fun run() {
        when (variant) {
            // Each change of the accessibility connection after the first value reads the state again.
            0 -> ServiceRegistry.enabledObservable.drop(1).collect { if (activity.resumed && !activity.isFinishing) activity.checkPermissions(false) }
            1 -> {
                // The flag is cleared only after the job has returned its result
                activity.status = (withContext(Dispatchers.IO + NonCancellable) { PermissionSetupJob(activity, 1).invoke(this) } as ControlResult).also {
                    activity.removingRoot = false
                }
                if (activity.resumed && !activity.isFinishing && !activity.isDestroyed) {
                    activity.checkPermissions(false)
                }
            }
            else -> {
                try {
                    val requiredDone = PermissionSetupActivity.refreshStatus(activity).requiredDone
                    // setFirstRunPhase is evaluated last, so it runs only when every other
                    // condition holds. The hints appear only when it returns true for the move
                    // from SETUP to HOME_HINTS.
                    if (activity.resumed && activity.canRunSetup() && activity.store().getFirstRunPhase() != null && requiredDone && activity.store().setFirstRunPhase(FirstRunPhase.SETUP, FirstRunPhase.HOME_HINTS)) {
                        activity.showHomeHints()
                    }
                } catch (cause: CancellationException) {
                    // Cancellation is rethrown so it isn't shown to the user as a failed status
                    // check.
                    throw cause
                } catch (exception: Exception) {
                    activity.showMessage("暂时无法确认授权状态，请重试")
                } finally {
                    // The finally block runs on success, failure and cancellation alike.
                    activity.destroyed = false
                    if (activity.resumed && !activity.isFinishing) {
                        activity.checkPermissions(false)
                    }
                }
            }
        }
    }
}
