/*
 * Runs one suspendable check of a foreground app and lets the monitor service act on it. A deep
 * check classifies the app off the main thread, stops for exempt apps, waits on the overview for
 * launcher states, then derives a block reason for controlled apps and passes state and reason to
 * the service. A light check enforces defaults only when the app is open, the config is granted
 * and the observation is current and fresh. Failures other than cancellation schedule another
 * check.
 */
package monitor

import app.velbetra.android.service.MonitorService
import i2.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.usage.ForegroundObservation
import app.lorrevel.ui2.BlockReason
import app.lorrevel.ui2.ChildModeController
import app.lorrevel.ui2.ServiceRegistry

class MonitorCheck(
    private val packageName: String,
    private val foregroundInfo: ForegroundObservation,
    private val service: MonitorService,
    private val deepCheck: Boolean,
    private val notifyUser: Boolean,
    private val config: ChildModeController,
) {
    suspend operator fun invoke() {
        try {
            if (deepCheck) {
                val state: CheckState = withContext(
                    Dispatchers.Default,
                    RuleUpdateJob(service, config, packageName, foregroundInfo, null, 0) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?
                ) as CheckState
                if (state == CheckState.EXEMPT) {
                    return
                }
                if (state == CheckState.LAUNCHER) {
                    val showingOverview = MonitorService.awaitOverview(service, packageName, notifyUser)
                    if (!showingOverview) return
                }
                // The foreground may have changed while the classification suspended, so a stale
                // package ends the check here.
                if (!service.hasSameRecentForeground(config, packageName)) {
                    return
                }
                val reason: BlockReason = if (state == CheckState.CONTROLLED) {
                    withContext(Dispatchers.Default, UsageSyncLambda(service, null, 0) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?) as BlockReason
                } else {
                    BlockReason.NONE
                }
                // Re-checked because computing the reason suspends again, and acting on an app no
                // longer in front would be wrong.
                if (service.hasSameRecentForeground(config, packageName)) {
                    // In child mode a quiz comes first as the card over the app, as runMonitorTask does.
                    if (reason == BlockReason.QUIZ && config.isGranted() && service.checkQuizCover(config, packageName)) return
                    service.handleAppStatus(
                        packageName,
                        state,
                        reason,
                        enforce = true,
                        notifyUser = notifyUser
                    )
                }
            } else {
                val isAppOpen: Boolean = withContext(
                    Dispatchers.Default,
                    AppUnlockLambda(config, packageName, null, 0) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?
                ) as Boolean
                if (!isAppOpen || !config.isGranted()) return
                // Identity comparison: proceed only if this exact observation is still the latest
                // one the registry holds.
                if (service.isScreenUnlocked() && ServiceRegistry.lastObservation === foregroundInfo) {
                    // Only act on an observation reported within the last second.
                    val elapsed = System.currentTimeMillis() - foregroundInfo.timestamp
                    // Example: an observation 1500 ms old gives elapsed 1500, which fails the
                    // bound; a negative elapsed, a future timestamp, is also rejected.
                    if (0L <= elapsed && elapsed < 1001L && !service.shouldShowTimeCover()) {
                        service.enforceDefaults(
                            packageName,
                            true,
                            enforcePause = service.isActiveQuizApp(config, packageName)
                        )
                        return
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being treated as a failure
            // and rescheduling.
            throw e
        } catch (e: Exception) {
            Logger.d()
            // Any other failure is retried by scheduling a fresh check rather than surfacing the
            // error.
            service.scheduleCheck()
        }
    }
}
