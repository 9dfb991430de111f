package app.velbetra.android.service

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.QuizActivity
import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.media.AudioManager
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import app.lorrevel.ui2.startForegroundControlIfReady
import app.lorrevel.ui2.AppVisit
import app.lorrevel.ui2.LorreVel
import app.lorrevel.ui2.ChildModeController
import app.lorrevel.ui2.DeferredAction
import app.lorrevel.ui2.HomeTab
import app.lorrevel.ui2.LorreVelHelper
import app.lorrevel.ui2.LorreVelOverlay
import app.lorrevel.ui2.ServiceRegistry
import monitor.ControllerFactory
import monitor.OverlayController
import app.usage.ForegroundObservation

/**
 * The core accessibility service of the app. It observes window state
 * changes, reports the foreground application and publishes its callbacks
 * through [ServiceRegistry].
 */
class MathLockService : AccessibilityService() {

    // ── Delegates ────────────────────────────────────────────────────

    val overlayController: OverlayController by lazy { ControllerFactory(this, 0).invoke() as OverlayController }
    val overlayWindow: LorreVelOverlay by lazy { ControllerFactory(this, 1).invoke() as LorreVelOverlay }

    /** Whether [ServiceRegistry] references have been populated and not yet cleared. */
    var connected = false

    /** Timestamp of the last processed event – used to discard stale events. */
    var lastEventTime: Long = -1L

    /** True if an input-method window has the given id or belongs to [pkg]. */
    fun hasWindowOf(windowId: Int, pkg: String?): Boolean {
        val windowList = windows
        if (windowList.isEmpty()) return false
        return windowList.any { w ->
            w.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD &&
                (w.id == windowId || (!pkg.isNullOrEmpty() && w.root?.packageName?.toString() == pkg))
        }
    }

    /**
     * Release references/state held by [ServiceRegistry] and hide the overlay.
     * Called when the service is unbound or destroyed.
     */
    fun releaseResources() {
        // onUnbind and onDestroy both call this, so the flag makes the second call a no-op.
        if (!connected) return
        connected = false
        ServiceRegistry.enabledState.value = false
        ServiceRegistry.launcherSurface = null
        ServiceRegistry.activePackage = null
        ServiceRegistry.showOverlayLabel = null
        ServiceRegistry.hideOverlayLabel = null
        ServiceRegistry.overlayLabelCovers = null
        ServiceRegistry.closeQuizCard = null
        ServiceRegistry.hideQuizCard = null
        ServiceRegistry.resumeQuizCard = null
        ServiceRegistry.lastObservation = null
        overlayController.hide()
        overlayWindow.release()
        (applicationContext as MainApplication).getRepository().attachService(null)
        synchronized(LorreVelHelper.spareInstance) { LorreVelHelper.unlockGrant = null }
        ServiceRegistry.afterWindowEvent?.invoke()
    }

    // ── Event handling ───────────────────────────────────────────────

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return

        // Events coming from an input-method window are ignored.
        val pkg = event.packageName?.toString()
        if (hasWindowOf(event.windowId, pkg)) return
        // Events from this app's own overlay and tracked windows must not be reported as a
        // foreground change.
        if (pkg == packageName) {
            // Skip our own overlay windows and activities.
            if (overlayController.isCurrentWindow(event.windowId)) return
            if (overlayWindow.matchesWindow(event.windowId)) return
            if ((applicationContext as MainApplication)
                    .getRepository().matchesWindow(event.windowId)) return
        }

        // The setting holds a component name like "pkg/class", so only the package part is kept.
        // If the setting is unset, the value is null and no package is treated as the keyboard.
        val defaultIme = Settings.Secure.getString(
            contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD
        )?.substringBefore('/')

        // Ignore the keyboard, the system UI and stale events: events older than
        // the previous one or older than 1 s are dropped.
        val eventAge = SystemClock.uptimeMillis() - event.eventTime
        // Event times and uptimeMillis share the uptime clock. At uptime 50000, an event stamped
        // 49200 (age 800) is kept, and one stamped 48500 (age 1500) is dropped. A negative age is
        // also dropped, and an equal timestamp still passes.
        if (!pkg.isNullOrBlank() && pkg != defaultIme && pkg != "com.android.systemui" &&
            event.eventTime >= lastEventTime && eventAge in 0..1000) {
            // Only accepted events move the stale-event mark forward.
            lastEventTime = event.eventTime

            val controller = overlayController
            // The overlay stays only while the package it was shown for is still in front.
            if (pkg != controller.shownPackage) controller.hide()

            val ownPackage = packageName
            // The grant is read and replaced under the same lock that releaseResources uses to
            // clear it.
            synchronized(LorreVelHelper.spareInstance) {
                val g = LorreVelHelper.unlockGrant
                if (g != null) {
                    // A grant for the new foreground package is marked as entered;
                    // otherwise it is dropped once used or when another app comes up.
                    if (g.pkg == pkg) LorreVelHelper.unlockGrant = AppVisit(g.pkg, g.revision, g.expires, true)
                    else if (g.entered || pkg != ownPackage) LorreVelHelper.unlockGrant = null
                }
            }
            val className = event.className?.toString()
            ServiceRegistry.windowListener?.invoke(pkg, className)
            // Moves the event onto the wall clock. At a current time of 1000000 and an age of 300,
            // the observation is stamped 999700.
            val current = ForegroundObservation(System.currentTimeMillis() - eventAge, pkg, className)
            ServiceRegistry.lastObservation = current
            ServiceRegistry.observationListener?.invoke(current)
        }
        // This runs for every window-state event that gets past the keyboard and own-window
        // checks, whether or not it was accepted.
        ServiceRegistry.afterWindowEvent?.invoke()
    }

    /** The package of the window that has input focus, or null. */
    fun activePackage(): String? = rootInActiveWindow?.packageName?.toString()

    /**
     * Which surface of the launcher [pkg] shows: the recents overview when the active window is
     * one of its recents activities, else the home screen; UNKNOWN when [pkg] is not in front.
     */
    fun launcherSurface(pkg: String): HomeTab {
        val observation = ServiceRegistry.lastObservation
        if (activePackage() != pkg && observation?.packageName != pkg) return HomeTab.UNKNOWN
        val cls = observation?.takeIf { it.packageName == pkg }?.className ?: return HomeTab.HOME
        return if (cls.contains("Recents", ignoreCase = true) || cls.contains("Overview", ignoreCase = true)) HomeTab.OVERVIEW else HomeTab.HOME
    }

    override fun onInterrupt() {
        // No action needed on interrupt – the onDestroy/onUnbind callbacks
        // handle cleanup.
    }

    override fun onUnbind(intent: Intent?): Boolean {
        releaseResources()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        releaseResources()
        super.onDestroy()
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        connected = true
        // Fresh connection: the stale-event filter starts over.
        lastEventTime = -1L
        ServiceRegistry.launcherSurface = this::launcherSurface
        ServiceRegistry.activePackage = this::activePackage
        ServiceRegistry.showOverlayLabel = overlayController::show
        ServiceRegistry.hideOverlayLabel = overlayController::hide
        ServiceRegistry.overlayLabelCovers = overlayController::covers
        overlayWindow
        ServiceRegistry.closeQuizCard = overlayWindow::close
        ServiceRegistry.hideQuizCard = overlayWindow::hideTemporarily
        ServiceRegistry.resumeQuizCard = overlayWindow::resumeAfterUnlock
        overlayWindow
        (applicationContext as MainApplication).getRepository().attachService(this)
        val maintenance = LorreVel.getInstance(this)
        if (maintenance.hasPending()) {
            maintenance.processPending()
        }
        // The flag is raised only after the registry callbacks, the repository service and pending
        // work are in place.
        ServiceRegistry.enabledState.value = true
        // The monitor starts only when the registry is not ready and the update prompt was shown.
        if (!ServiceRegistry.ready && startForegroundControlIfReady(
                this, (applicationContext as MainApplication).repositoryProvider.value as ChildModeController, maintenance)) {
            MonitorService.start(this)
        }
        ServiceRegistry.afterWindowEvent?.invoke()
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Volume keys are consumed while the quiz overlay is attached or a speech
        // session is running, unless a call or a ringtone is active.
        val audioMgr = getSystemService(AudioManager::class.java) ?: return super.onKeyEvent(event)
        val mode = audioMgr.mode
        // During calls and ringing, volume keys always reach the system.
        val isCallActive = mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_RINGTONE
        if (!isCallActive) {
            val keyCode = event.keyCode
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                val quizVisible = overlayWindow.container != null && overlayWindow.container!!.isAttachedToWindow
                val speechActive = QuizActivity.instance?.speechSession != null
                if (quizVisible || speechActive) {
                    // Returning true consumes the key, so the volume does not change.
                    return true
                }
            }
        }
        return super.onKeyEvent(event)
    }

    companion object {
        @JvmField
        val DEFAULT_VALUE = 0

        /** True if a node with the id `pkg:id/childId` under [info] is visible to the user. */
        @JvmStatic
        fun isVisibleById(info: AccessibilityNodeInfo, pkg: String, childId: String): Boolean {
            // For example, pkg "p" and childId "ok" give "p:id/ok".
            val fullId = "$pkg:id/$childId"
            return info.findAccessibilityNodeInfosByViewId(fullId).any { it.isVisibleToUser }
        }
    }
}

/** A quiz card that was taken down before the service (re)connected is waiting to come back. */
private fun LorreVel.hasPending(): Boolean = isQuizOverlayPaused()

/** Brings the waiting quiz card back: the overlay's resumeAfterUnlock, registered just above. */
private fun LorreVel.processPending() {
    ServiceRegistry.resumeQuizCard?.invoke()
}
