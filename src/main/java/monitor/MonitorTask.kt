/*
 * Runs one monitoring pass for a MonitorService. It makes sure the controller state is initialized
 * and stops the service when nothing needs watching. It then evaluates the gate for the foreground
 * app and, based on the block reason and lock settings, removes the desktop button, enforces
 * defaults, launches a quiz, or passes the observation to handleAppStatus. Slow work runs on
 * Dispatchers.Default, and the screen and foreground state are checked again after those switches.
 * The finally block always clears the running flag and starts a new pass if one was requested
 * while this one ran.
 */
package monitor

import android.os.SystemClock
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.QuizActivity
import app.velbetra.android.lorrevel.RuleBlockActivity
import app.velbetra.android.service.MonitorService
import app.lorrevel.ui2.BlockReason
import app.lorrevel.ui2.ChildModeController
import app.lorrevel.ui2.HomeTab
import app.lorrevel.ui2.ServiceRegistry
import app.lorrevel.ui2.TriggerKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runMonitorTask(service: MonitorService) {
    try {
        val ctx = service.applicationContext
        val cfg = (ctx as MainApplication).repositoryProvider.value as ChildModeController
        if (!cfg.initialized_get) {
            withContext(Dispatchers.Default) {
                cfg.initializeState()
            }
        }
        // The pass goes on only while the quiz state is enabled or the controller has pending
        // state; otherwise the service stops itself, and the finally block still runs.
        if (service.getQuizState().isEnabled() || cfg.hasPendingState()) {
            // Usage sync runs at most once a minute
            if (service.getQuizState().isEnabled() &&
                (service.lastReminderMillis < 0L || SystemClock.elapsedRealtime() - service.lastReminderMillis > 60000L)
            ) {
                withContext(Dispatchers.Default) {
                    service.syncUsage()
                }
                // The timestamp is stored only after syncUsage returns, so a sync that throws is
                // tried again on the next pass. A negative value means no sync has run yet; for
                // example, a last value of 30000 and a current value of 100000 give 70000, which
                // is over 60000, so the sync runs.
                service.lastReminderMillis = SystemClock.elapsedRealtime()
            }
        } else {
            service.stopSelf()
            return
        }
        // A null appMode tells evaluateGate there is no foreground app to consider: the controller
        // is not granted, the screen is locked, or the time cover should show.
        val appMode = if (!cfg.isGranted() || !service.isScreenUnlocked() || service.shouldShowTimeCover()) {
            null
        } else {
            service.resolveForeground()
        }
        val evaluation = withContext(Dispatchers.Default) {
            service.evaluateGate(cfg, appMode)
        }
        var state = evaluation.first
        val wasForeground = evaluation.second
        // When the gate reason is QUIZ and checkQuizCover succeeds, only the notification is
        // updated. Otherwise the gate state is fetched again through refreshGateState before it is
        // applied.
        if (state.reason == BlockReason.QUIZ && wasForeground && appMode != null) {
            if (service.checkQuizCover(cfg, appMode)) {
                service.updateStatusNotification(state)
                return
            }
            state = withContext(Dispatchers.Default) {
                service.refreshGateState()
            }
        }
        withContext(Dispatchers.Default) {
            cfg.applyGate(state)
        }
        service.updateStatusNotification(state)
        // The resume-quiz-card callback runs only while the screen is unlocked; on a locked screen
        // the button is removed and the pass ends.
        val currentApp = if (service.isScreenUnlocked()) {
            ServiceRegistry.getResumeQuizCard()?.invoke()
            service.resolveObservation()
        } else {
            service.desktopButton.removeButton()
            return
        }
        val now = System.currentTimeMillis()
        if (cfg.isGranted()) {
            // This full-lock path needs lock task active, fully locked and an empty status
            // message, and it always ends the pass.
            if (cfg.isLockTaskActive() && cfg.isFullyLocked() && cfg.statusMessage.length == 0) {
                service.desktopButton.removeButton()
                if (currentApp != null) {
                    // The observation is captured before the background resolve. A result is used
                    // only if the same observation object is still current, or the new one is for
                    // the same package, so a result for an app that has since left the foreground
                    // is dropped.
                    val snapshot = ServiceRegistry.lastObservation
                    val newApp = withContext(Dispatchers.Default) {
                        service.resolveAppMode(cfg, currentApp)
                    }
                    val latest = ServiceRegistry.lastObservation
                    // Only apply if the foreground did not change meanwhile
                    if (latest === snapshot || latest?.packageName == currentApp) {
                        service.handleAppStatus(currentApp, newApp, state.reason, false, false)
                        if (newApp == CheckState.CONTROLLED) {
                            service.showQuotaReminder(state)
                        }
                    }
                }
                return
            }
            if (wasForeground) {
                if ((state.reason == BlockReason.SCHEDULE) || (state.reason == BlockReason.DAILY_LIMIT)) {
                    service.desktopButton.removeButton()
                    // DAILY_LIMIT maps to the TIME trigger; SCHEDULE maps to the SCHEDULE trigger.
                    service.enforceDefaults(appMode, trigger = if (state.reason == BlockReason.DAILY_LIMIT) {
                        TriggerKind.TIME
                    } else {
                        TriggerKind.SCHEDULE
                    })
                    return
                }
            }
            if (wasForeground) {
                val quizShowing = (state.reason == BlockReason.QUIZ) && QuizActivity.resumed
                // The quiz is not launched again while QuizActivity is already resumed for a QUIZ
                // reason. A target package is passed only for QUIZ.
                if (!quizShowing && (state.reason != BlockReason.NONE) && (cfg.statusMessage.length == 0) && cfg.isLockEnforced()) {
                    val quizPkg = if (state.reason == BlockReason.QUIZ) {
                        appMode
                    } else {
                        null
                    }
                    service.launchQuiz(state.reason, quizPkg)
                    return
                }
            }
            // A non-empty status message, or a lock that is not enforced, drops enforcement back
            // to defaults for the current app.
            if ((cfg.statusMessage.length > 0) || !cfg.isLockEnforced()) {
                service.desktopButton.removeButton()
                service.enforceDefaults(currentApp, active = service.isActiveQuizApp(cfg, currentApp))
                return
            }
            if (!cfg.isTaskLockMode() && currentApp != null) {
                if (!cfg.isAllowedPackage(currentApp) && !service.shouldShowTimeCover()) {
                    service.desktopButton.removeButton()
                    service.enforceDefaults(currentApp, active = service.isActiveQuizApp(cfg, currentApp))
                    return
                }
            }
        }
        if (service.getQuizState().isPhoneMonitoring()) {
            val reported = MonitorService.getCurrentForeground()
            if (reported != null) {
                // If the reported package is already the tracked foreground and its window job is
                // still running, this pass does nothing more.
                if (reported == service.foregroundPackage) {
                    val windowJob = service.windowJob
                    if (windowJob != null && windowJob.isActive) {
                        return
                    }
                }
                val snapshot = ServiceRegistry.lastObservation
                val observedMode = withContext(Dispatchers.Default) {
                    service.resolveAppMode(cfg, reported, snapshot)
                }
                // The monitoring mode, the unlocked screen and the reported foreground are all
                // checked again after the background resolve, so a result that went stale in the
                // meantime is ignored.
                if (service.getQuizState().isPhoneMonitoring() && service.isScreenUnlocked() &&
                    MonitorService.getCurrentForeground() == reported
                ) {
                    // A LAUNCHER result only updates the tracked foreground, and only when
                    // getAppMode returns HOME for that package.
                    if (observedMode == CheckState.LAUNCHER) {
                        if (MonitorService.getAppMode(reported) == HomeTab.HOME) {
                            service.updateForeground(cfg, reported)
                        }
                    } else {
                        service.handleAppStatus(reported, observedMode, state.reason, false, true)
                        if (observedMode == CheckState.CONTROLLED) {
                            service.showQuotaReminder(state)
                        }
                    }
                }
                return
            }
        }
        service.desktopButton.showForPackage(currentApp)
        val gate = state.reason
        if (service.checkBlocked(cfg, currentApp)) {
            service.showQuotaReminder(state)
            // Indexed by BlockReason declaration order
            val alreadyShown = when (gate.ordinal) {
                0 -> true
                1 -> QuizActivity.resumed
                2, 4 -> false
                3, 5, 6 -> RuleBlockActivity.isForeground
                else -> throw NoWhenBranchMatchedException()
            }
            // Launches are spaced at least 1000 ms apart; for example, a last launch at 5000 and a
            // current time of 5800 give 800, so no launch happens.
            if (!alreadyShown &&
                (service.lastLaunchMillis < 0L || SystemClock.elapsedRealtime() - service.lastLaunchMillis >= 1000L)
            ) {
                // The foreground is resolved again, and the enabled and unlocked checks are
                // repeated, just before launching.
                val pkg = service.resolveObservation()
                if (!service.getQuizState().isEnabled() || !service.isScreenUnlocked()) {
                    return
                }
                val shouldQuiz = withContext(Dispatchers.Default) {
                    service.findLorreVel(cfg, pkg)
                }
                if (shouldQuiz != null) {
                    // The launch time is recorded only when findLorreVel returns a result and a
                    // launch follows.
                    service.lastLaunchMillis = SystemClock.elapsedRealtime()
                    val quizPkg = if (shouldQuiz.reason == BlockReason.QUIZ) {
                        pkg
                    } else {
                        null
                    }
                    service.launchQuiz(shouldQuiz.reason, quizPkg)
                }
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine ends normally instead of entering the error
        // path.
        throw error
    } catch (error: Exception) {
        service.logEvent("check_failed ${error.javaClass.simpleName}")
        val applicationContext = service.applicationContext
        val repository = (applicationContext as MainApplication).repositoryProvider.value as ChildModeController
        // The error state is set only when the controller is granted, and defaults are enforced
        // only on an unlocked screen.
        if (repository.isGranted()) {
            withContext(Dispatchers.Default) {
                repository.enterErrorState(error.javaClass.simpleName)
            }
            if (service.isScreenUnlocked()) {
                service.enforceDefaults(null)
            }
        }
    } finally {
        service.clearCheckRunning()
        // A check requested during this pass is run once here after the flag is cleared, so
        // requests that arrive while a pass is running are not lost.
        if (service.isCheckRequested()) {
            service.clearCheckRequested()
            service.requestCheck()
        }
    }
}
