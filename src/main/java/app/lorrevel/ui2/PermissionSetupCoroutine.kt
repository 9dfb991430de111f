package app.lorrevel.ui2

import app.velbetra.android.lorrevel.PermissionSetupActivity
import app.state.SavedStateHolder
import java.util.concurrent.CancellationException

/**
 * Any variant other than 0 or 1 takes the status-refresh branch.
 */
class PermissionSetupCoroutine(
    private val activity: PermissionSetupActivity,
    private val variant: Int
) {
    suspend fun run() {
        when (variant) {
            0 -> ServiceRegistry.statusFlow.a.f(SavedStateHolder(kotlin.jvm.internal.Ref.IntRef(), ImagePreviewOverlay(6, activity)))
            1 -> {
                // The flag is cleared only after the job has returned its result
                activity.status = z1.y.s(a.a_2.G(g2.d_2.c, z1.f1_2.b), PermissionSetupJob(activity, null, 1)).also {
                    activity.removingRoot = false
                }
                if (activity.resumed && !activity.isFinishing && !activity.isDestroyed) {
                    activity.checkPermissions(false)
                }
            }
            else -> {
                try {
                    val requiredDone = PermissionSetupActivity.refreshStatus(activity).requiredDone
                    // The stage advance is last in the chain, so it is attempted only when every
                    // earlier condition holds.
                    if (activity.resumed && activity.canRunSetup() && activity.store().currentStage() != null && requiredDone && activity.store().advanceStage(SetupStage.SETUP, SetupStage.HOME_HINTS)) {
                        activity.showHomeHints()
                    }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (exception: Exception) {
                    activity.showMessage("暂时无法确认授权状态，请重试")
                } finally {
                    // Runs on success, error and cancellation alike, so the flag is always reset
                    // and permissions rechecked while resumed.
                    activity.destroyed = false
                    if (activity.resumed && !activity.isFinishing) {
                        activity.checkPermissions(false)
                    }
                }
            }
        }
    }
}
