package app.lorrevel.ui2

import android.content.BroadcastReceiver
import android.content.Context
import app.velbetra.android.MainApplication
import app.velbetra.android.service.MonitorService

/**
 * The finally block always calls finish, so the broadcast is released even when recovery fails.
 */
class MonitorRecoveryTask(
    val context: Context,
    val reapply: Boolean,
    val pendingResult: BroadcastReceiver.PendingResult
) : Runnable {
    override fun run() {
        val context = this.context
        val reapply = this.reapply
        try {
            val repository = (context.applicationContext as MainApplication).repositoryProvider.value as ChildModeController
            val client = LorreVel.getInstance(context)
            if (reapply) {
                startForegroundControlIfReady(context, repository, client)
            }
            repository.initializeState()
            // Starts monitoring only when it is enabled and either granted or requested by the
            // client.
            if (client.isMonitoringEnabled() && (repository.isGranted() || client.shouldMonitor())) {
                MonitorService.start(context)
            }
        } catch (exception: Exception) {
            "恢复监测失败：".plus(exception.javaClass.simpleName)
        } finally {
            pendingResult.finish()
        }
    }
}

/** Monitoring runs only while the gate is on. */
private fun LorreVel.isMonitoringEnabled(): Boolean = isEnabled()

/** Asked for by the gate itself: phone monitoring, the same rule LorreVelHelper.buildStatus applies beside isGranted(). */
private fun LorreVel.shouldMonitor(): Boolean = isPhoneMonitoring()
