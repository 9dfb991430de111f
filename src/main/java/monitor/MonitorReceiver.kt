/*
 * Reacts to broadcasts for a MonitorService, with kind choosing the handling. Kind 0 handles
 * screen-off and unlock: screen-off tears down quiz and overlay UI and drops the unlock grant, and
 * unlock arms the resume deadline. Every other kind resets the reminder time and invalidates the
 * repository cache. Each path ends in scheduleCheck, except the early return in kind 0.
 */
package monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.QuizActivity
import app.velbetra.android.service.MonitorService
import app.lorrevel.ui2.armResumeDeadline
import app.lorrevel.ui2.ChildModeController
import app.lorrevel.ui2.LorreVelHelper
import app.lorrevel.ui2.ServiceRegistry

class MonitorReceiver(
    val monitorService: MonitorService,
    val kind: Int,
) : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent?,
    ) {
        when (kind) {
            0 -> {
                // 屏幕熄灭
                if (intent?.action == Intent.ACTION_SCREEN_OFF) {
                    // On screen-off, quiz, overlay and window work is dropped, and the unlock
                    // grant is cleared under the helper's shared lock.
                    val quizActivity = QuizActivity.instance
                    quizActivity?.rememberPendingReturn()
                    ServiceRegistry.lastObservation = null
                    monitorService.windowJob?.cancel()
                    ServiceRegistry.hideOverlayLabel?.invoke()
                    ServiceRegistry.hideQuizCard?.invoke()
                    monitorService.quizCoverProvider.value.removeButton()
                    synchronized(LorreVelHelper.spareInstance) {
                        LorreVelHelper.unlockGrant = null
                    }
                }
                if (intent?.action == Intent.ACTION_USER_PRESENT) {
                    armResumeDeadline(monitorService)
                    ServiceRegistry.resumeQuizCard?.invoke()
                }
                // 非解锁事件仅在手动计划生效时重新检查
                if (intent?.action != Intent.ACTION_USER_PRESENT) {
                    val lorreVel = monitorService.getQuizState()
                    val schedule = synchronized(lorreVel) {
                        lorreVel.isEnabled() && lorreVel.getQuickModeOrManual() == "manual"
                    }
                    if (!schedule) {
                        return
                    }
                }
            }

            else -> {
                // -1 overwrites the stored reminder time before the cache is invalidated and a new
                // check is scheduled.
                monitorService.lastReminderMillis = -1L
                ((monitorService.applicationContext as MainApplication).repositoryProvider.value as ChildModeController).invalidateCache()
            }
        }
        monitorService.scheduleCheck()
    }
}
