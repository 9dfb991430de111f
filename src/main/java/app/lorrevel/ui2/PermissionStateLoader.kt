/*
 * Loads the permission setup status and renders it, adding a one-time step during first-run setup.
 * In that step it sets needsRecheck, runs PermissionSetupJob mode 0 on the IO dispatcher shielded
 * from cancellation, records failure in forceStopped, and refreshes the status again. Results are
 * applied only while the activity is resumed and not finishing. Any other exception replaces the
 * screen with a retry sheet.
 */
package app.lorrevel.ui2

import app.velbetra.android.lorrevel.PermissionSetupActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class PermissionStateLoader(
    private val activity: PermissionSetupActivity,
    private val forceUpdate: Boolean,
) {
    suspend operator fun invoke() {
        // The earlier forceStopped value is kept so that a change made by the job forces a
        // re-render.
        val forceStopped = activity.forceStopped
        try {
            val first = PermissionSetupActivity.refreshStatus(activity)
            val limitations = first.protection
            // On first-run setup with every protection granted, run the one-time check and read the status again.
            val loaded = if (!activity.isFirstRunSetup || activity.needsRecheck || first.requiredDone || !limitations.owner || !limitations.admin || !limitations.supportsUserControl || limitations.errors.isNotEmpty()) {
                first
            } else {
                // needsRecheck is set before the job, so later loads skip this branch even if the
                // job fails.
                activity.needsRecheck = true
                val forceStopResult = withContext(Dispatchers.IO + NonCancellable) { PermissionSetupJob(activity, 0).invoke(this) } as Result<*>
                activity.forceStopped = forceStopResult.isFailure
                PermissionSetupActivity.refreshStatus(activity)
            }
            if (activity.resumed && !activity.isFinishing) {
                activity.startAllowed = loaded.requiredDone
                // Without forceUpdate it always renders; with it, it renders only when the state
                // or forceStopped changed.
                if (!forceUpdate || loaded != activity.state || activity.forceStopped != forceStopped) {
                    activity.state = loaded
                    PermissionSetupActivity.renderContent(activity, loaded)
                }
            }
        } catch (problem: CancellationException) {
            throw problem
        } catch (problem: Exception) {
            activity.startAllowed = false
            // Clearing state means the next forced load compares against null and always renders.
            activity.state = null
            val layout = activity.createSheet("管控授权", "", true, Pair("返回", activity::onReady), null, null)
            activity.addToneTextRow(layout, "暂时无法读取授权状态，请重新检查。", CategoryPresets.warning)
            activity.addButton(layout, "重新检查", true, null, null, PermissionSetupActions(activity, 4) as () -> Unit)
        }
    }
}
