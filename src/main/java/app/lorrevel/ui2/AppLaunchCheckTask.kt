/*
 * Runs one of several actions for the launch-check activity, picked by mode. Mode 0 opens the
 * system accessibility settings, mode 1 queues apps and moves on to the next check, and mode 2
 * builds a LaunchCheckStore. Any other mode returns the application's repository provider value,
 * while modes 0 and 1 return Unit.
 */
package app.lorrevel.ui2

import android.content.Intent
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.AppLaunchCheckActivity

class AppLaunchCheckTask(
    val activity: AppLaunchCheckActivity,
    val mode: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (mode) {
            // Skipped while a package is being checked or the lock policy has pending state. If
            // the settings screen cannot be started, a message is shown instead of crashing.
            0 -> if (activity.inFlightPackage == null && !activity.getLockPolicy().hasPendingState()) {
                runCatching {
                    if (activity.session.hasPin()) {
                        ParentAuthGate.grantAccess(AppLaunchCheckActivity::class.java.name)
                    }
                    activity.startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { activity.showMessage("无法打开无障碍设置，请在系统设置中搜索「无障碍」。") }
            }
            1 -> if (activity.inFlightPackage == null) {
                val statuses = activity.buildStatusMap()
                val statusValues = statuses.values
                if (statusValues.isEmpty() || statusValues.all { it == "opened" }) {
                    activity.getStatusStore().addPending(statuses.keys as Set<String>)
                }
                activity.checkNextApp()
            }
            2 -> return LaunchCheckStore(activity)
            else -> return (activity.applicationContext as MainApplication).repositoryProvider.value
        }
        return Unit
    }
}
