package app.velbetra.android.service

import android.app.KeyguardManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import app.lorrevel.ui2.BlockReason
import app.lorrevel.ui2.ChildDesktopButton
import app.lorrevel.ui2.ChildModeController
import app.lorrevel.ui2.GateState
import app.lorrevel.ui2.HomeTab
import app.lorrevel.ui2.LorreVel
import app.lorrevel.ui2.LorreVelHelper
import app.lorrevel.ui2.QuotaCalculator
import app.lorrevel.ui2.ServiceRegistry
import app.lorrevel.ui2.TriggerKind
import app.usage.ForegroundObservation
import app.usage.UsageTracker
import app.valranix.AppUtils
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.ProtectedSettingsActivity
import app.velbetra.android.lorrevel.QuizActivity
import control.MonitorController
import core.AppCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import monitor.ApiCompat
import monitor.CheckState
import monitor.MonitorCheck
import monitor.MonitorFactory
import monitor.MonitorReceiver
import monitor.MonitorStateJob
import monitor.RuleUpdateJob
import monitor.UsageSyncLambda
import monitor.runMonitorTask
import tracking.ForegroundFilter

/**
 * The foreground service that watches which app is in front. Every check runs
 * [runMonitorTask]; a check asked for while one runs is queued once and issued when it ends.
 */
class MonitorService : Service() {

    /** Main-thread scope of the service; cancelled in [onDestroy]. */
    @JvmField
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** elapsedRealtime of the last usage sync, or -1 for none yet. */
    @JvmField
    var lastReminderMillis: Long = -1L

    /** elapsedRealtime of the last quiz or rest screen launch, or -1 for none yet. */
    @JvmField
    var lastLaunchMillis: Long = -1L

    /** The job that watches the window of [foregroundPackage]. */
    @JvmField
    var windowJob: Job? = null

    /** The foreground package last handled. */
    @JvmField
    var foregroundPackage: String? = null

    @JvmField
    val clockProvider: Lazy<UsageTracker> = lazy { MonitorFactory(this, 1).invoke() as UsageTracker }

    @JvmField
    val notificationProvider: Lazy<MonitorController> = lazy { MonitorFactory(this, 2).invoke() as MonitorController }

    @JvmField
    val settingsProvider: Lazy<QuotaCalculator> = lazy { MonitorFactory(this, 3).invoke() as QuotaCalculator }

    @JvmField
    val filterProvider: Lazy<ForegroundFilter> = lazy { MonitorFactory(this, 4).invoke() as ForegroundFilter }

    @JvmField
    val quizCoverProvider: Lazy<ChildDesktopButton> = lazy { MonitorFactory(this, 5).invoke() as ChildDesktopButton }

    private var checkRunning = false
    private var checkRequested = false
    private var loopJob: Job? = null
    private val screenReceiver = MonitorReceiver(this, 0)
    private val packageReceiver = MonitorReceiver(this, 1)
    private val foregroundListener: (Any?) -> Unit = { observation -> onForeground(observation as ForegroundObservation) }

    /** The child's rules and quiz state. */
    fun getQuizState(): LorreVel = LorreVel.helper.getGateStore(this)

    /** The floating home button shown over apps. */
    val desktopButton: ChildDesktopButton
        get() = quizCoverProvider.value

    fun settings(): LorreVel = getQuizState()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        ServiceRegistry.ready = true
        ApiCompat.startForegroundCompat(this, notificationProvider.value.build(null))
        val screen = IntentFilter()
        screen.addAction(Intent.ACTION_SCREEN_OFF)
        screen.addAction(Intent.ACTION_SCREEN_ON)
        screen.addAction(Intent.ACTION_USER_PRESENT)
        AppUtils.registerReceiverNotExported(this, screenReceiver, screen)
        val packages = IntentFilter()
        packages.addAction(Intent.ACTION_PACKAGE_ADDED)
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED)
        packages.addDataScheme("package")
        AppUtils.registerReceiverNotExported(this, packageReceiver, packages)
        // The accessibility service reports each foreground change; every report asks for a check.
        ServiceRegistry.observationListener = foregroundListener
        // Kind 0 queues the first check in the service scope.
        MonitorFactory(this, 0).invoke()
        loopJob = scope.launch {
            while (isActive) {
                delay(CHECK_INTERVAL_MS)
                scheduleCheck()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ApiCompat.startForegroundCompat(this, notificationProvider.value.build(null))
        scheduleCheck()
        return START_STICKY
    }

    override fun onDestroy() {
        if (ServiceRegistry.observationListener === foregroundListener) {
            ServiceRegistry.observationListener = null
        }
        ServiceRegistry.ready = false
        runCatching { unregisterReceiver(screenReceiver) }
        runCatching { unregisterReceiver(packageReceiver) }
        windowJob?.cancel()
        loopJob?.cancel()
        scope.cancel()
        if (quizCoverProvider.isInitialized()) {
            quizCoverProvider.value.removeButton()
        }
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    // ── Check scheduling ─────────────────────────────────────────────

    fun scheduleCheck() {
        if (checkRunning) {
            checkRequested = true
            return
        }
        checkRunning = true
        scope.launch { runMonitorTask(this@MonitorService) }
    }

    fun requestCheck() = scheduleCheck()

    /**
     * A new app came to the front (reported by the accessibility service): the previous window
     * job is dropped and [MonitorCheck] decides about this one. With the quiz guard on it runs the
     * full check (class, gate reason, quiz or rest screen); in child mode only whether the app is
     * allowed.
     */
    fun onForeground(observation: ForegroundObservation) {
        val pkg = observation.packageName ?: return
        if (!filterProvider.value.accept(pkg)) return
        val cfg = LorreVelHelper.getAppGraph(this)
        val deepCheck = getQuizState().isEnabled()
        if (!deepCheck && !cfg.isGranted()) {
            scheduleCheck()
            return
        }
        windowJob?.cancel()
        foregroundPackage = pkg
        windowJob = scope.launch {
            MonitorCheck(pkg, observation, this@MonitorService, deepCheck, true, cfg).invoke()
        }
    }

    fun checkForegroundApp() = scheduleCheck()

    fun isCheckRequested(): Boolean = checkRequested

    fun clearCheckRequested() {
        checkRequested = false
    }

    fun clearCheckRunning() {
        checkRunning = false
    }

    fun isMonitoring(): Boolean = instance === this && getQuizState().isEnabled()

    fun logEvent(message: String) {
        Log.w(TAG, message)
    }

    // ── Device state ─────────────────────────────────────────────────

    fun isScreenUnlocked(): Boolean {
        val power = getSystemService(PowerManager::class.java)
        val keyguard = getSystemService(KeyguardManager::class.java)
        return (power == null || power.isInteractive) && (keyguard == null || !keyguard.isKeyguardLocked)
    }

    /** True while the accessibility overlay covers the app in front with the time cover. */
    fun shouldShowTimeCover(): Boolean = foregroundPackage != null && ServiceRegistry.overlayLabelCovers?.invoke(foregroundPackage) == true

    fun syncUsage() {
        getQuizState().refreshUsage(false)
    }

    // ── Foreground resolution ────────────────────────────────────────

    /** The package in front as the accessibility service last reported it, filtered. */
    fun resolveForeground(): String? {
        val pkg = getCurrentForeground() ?: return null
        return if (filterProvider.value.accept(pkg)) pkg else null
    }

    /**
     * The newer of the accessibility report and the usage-stats foreground. The usage read runs
     * off the main thread; without usage access only the accessibility report counts.
     */
    suspend fun resolveObservation(): String? {
        val reported = ServiceRegistry.lastObservation
        val fromUsage = runCatching {
            withContext(Dispatchers.Default) {
                UsageSyncLambda(this@MonitorService, null, 3).invokeSuspend(Unit) as ForegroundObservation
            }
        }.getOrNull()
        val latest = when {
            reported == null -> fromUsage
            fromUsage == null || fromUsage.packageName == null -> reported
            fromUsage.timestamp > reported.timestamp -> fromUsage
            else -> reported
        }
        val pkg = latest?.packageName ?: return null
        return if (filterProvider.value.accept(pkg)) pkg else null
    }

    fun hasSameRecentForeground(cfg: ChildModeController, packageName: String): Boolean =
        getCurrentForeground() == packageName || (getCurrentForeground() == null && foregroundPackage == packageName)

    fun updateForeground(cfg: ChildModeController, packageName: String) {
        foregroundPackage = packageName
        desktopButton.showForPackage(packageName)
    }

    // ── Classification ───────────────────────────────────────────────

    /**
     * Sorts a package: the home screen, protected system settings, this app and exempt packages,
     * apps under quiz control, free apps, and apps the parent has not chosen.
     */
    fun classifyApp(cfg: ChildModeController, packageName: String, className: String?): CheckState {
        if (packageName == this.packageName || packageName in exemptPackages || cfg.isEssentialPackage(packageName)) {
            return CheckState.EXEMPT
        }
        if (categoryOf(packageName) == AppCategory.HOME || cfg.isCurrentLauncher(packageName)) {
            return CheckState.LAUNCHER
        }
        if (packageName in SETTINGS_PACKAGES) {
            return CheckState.SETTINGS
        }
        val state = getQuizState()
        return synchronized(state) {
            when {
                packageName in state.getFreePackages() || state.isFreeAllApps() -> CheckState.FREE
                packageName in state.getPackages() || state.isAllApps() -> CheckState.CONTROLLED
                else -> CheckState.UNSELECTED
            }
        }
    }

    fun isBlocked(cfg: ChildModeController, packageName: String): Boolean =
        classifyApp(cfg, packageName, null) == CheckState.CONTROLLED

    fun checkBlocked(cfg: ChildModeController, packageName: String?): Boolean =
        packageName != null && isBlocked(cfg, packageName)

    fun resolveAppMode(cfg: ChildModeController, packageName: String, observation: ForegroundObservation? = null): CheckState =
        RuleUpdateJob(this, cfg, packageName, observation, null, 1).invokeSuspend(Unit) as CheckState

    /** The gate state and whether [packageName] is a blocked app in front that the gate covers. */
    @Suppress("UNCHECKED_CAST")
    fun evaluateGate(cfg: ChildModeController, packageName: String?): Pair<GateState, Boolean> =
        if (packageName == null) {
            Pair(LorreVelHelper.sharedInstance.buildStatus(this), false)
        } else {
            MonitorStateJob(this, cfg, packageName, null, 0).invokeSuspend(Unit) as Pair<GateState, Boolean>
        }

    fun refreshGateState(): GateState = UsageSyncLambda(this, null, 2).invokeSuspend(Unit) as GateState

    /** The gate state for [packageName] when it is blocked, else null. */
    fun findLorreVel(cfg: ChildModeController, packageName: String?): GateState? =
        if (packageName == null) null else MonitorStateJob(this, cfg, packageName, null, 1).invokeSuspend(Unit) as GateState?

    /** True while the quiz screen is up for [packageName]. */
    fun isActiveQuizApp(cfg: ChildModeController, packageName: String?): Boolean =
        packageName != null && QuizActivity.resumed && (packageName == this.packageName || foregroundPackage == packageName)

    // ── Actions ──────────────────────────────────────────────────────

    /**
     * Acts on a classified foreground app: a blocked app gets the quiz or rest screen, a protected
     * settings page gets the parent gate, and an app the parent did not choose is sent home while
     * the lock is enforced.
     */
    fun handleAppStatus(packageName: String, state: CheckState, reason: BlockReason, enforce: Boolean, notifyUser: Boolean) {
        foregroundPackage = packageName
        val cfg = LorreVelHelper.getAppGraph(this)
        when (state) {
            CheckState.CONTROLLED -> {
                if (reason != BlockReason.NONE && !QuizActivity.resumed) {
                    lastLaunchMillis = SystemClock.elapsedRealtime()
                    launchQuiz(reason, if (reason == BlockReason.QUIZ) packageName else null)
                } else {
                    desktopButton.showForPackage(packageName)
                }
            }
            CheckState.SETTINGS -> openProtectedSettings(packageName)
            CheckState.UNSELECTED -> {
                if (enforce && cfg.isGranted() && cfg.isLockEnforced()) {
                    enforceDefaults(packageName)
                } else {
                    desktopButton.showForPackage(packageName)
                }
            }
            CheckState.LAUNCHER -> desktopButton.removeButton()
            CheckState.FREE, CheckState.EXEMPT -> desktopButton.showForPackage(packageName)
        }
        if (notifyUser) {
            updateStatusNotification(LorreVelHelper.sharedInstance.buildStatus(this))
        }
    }

    /** While protection is on, a system settings page in front is covered by the parent PIN gate. */
    fun openProtectedSettings(packageName: String) {
        if (!getQuizState().isEnabled()) return
        // A parent who passed the PIN gate for this page keeps it until the grant runs out.
        if (LorreVelHelper.spareInstance.isGrantValid(packageName, getQuizState().getAuthRevision())) return
        val intent = Intent(this, ProtectedSettingsActivity::class.java)
            .putExtra("lorrevel.protectedSettingsTarget", packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Sends the child back to the child home screen unless the quiz for this app is up.
     * [trigger] tells the home screen why it came up.
     */
    fun enforceDefaults(packageName: String?, active: Boolean = false, enforcePause: Boolean = false, trigger: TriggerKind? = null) {
        if (active || enforcePause) return
        if (packageName != null && packageName == this.packageName) return
        LorreVelHelper.launchHome(LorreVelHelper.defaultInstance, this, trigger)
    }

    /** Opens the screen for [reason]: the quiz for QUIZ (for [packageName]), else the rest screen. */
    fun launchQuiz(reason: BlockReason, packageName: String?) {
        if (reason == BlockReason.NONE) return
        LorreVelHelper.launchForReason(this, reason, packageName)
    }

    /** Opens the quiz for [packageName]; from the home screen the home hint goes with it. */
    fun launchQuiz(packageName: String, force: Boolean, fromHome: Boolean) {
        if (!force && QuizActivity.resumed) return
        lastLaunchMillis = SystemClock.elapsedRealtime()
        LorreVelHelper.launchForReason(this, BlockReason.QUIZ, if (fromHome) null else packageName)
    }

    /** True when [packageName] should get the quiz now: the quiz is on and the app is controlled. */
    fun openLorreVel(packageName: String, fromHome: Boolean): Boolean {
        val state = getQuizState()
        if (!state.isQuizActive()) return false
        val cfg = LorreVelHelper.getAppGraph(this)
        return fromHome || classifyApp(cfg, packageName, null) == CheckState.CONTROLLED
    }

    fun showQuotaReminder(state: GateState) {
        updateStatusNotification(state)
    }

    fun updateStatusNotification(state: GateState?) {
        notificationProvider.value.post(state)
    }

    /** True when the quiz already covers [packageName], so nothing needs launching. */
    suspend fun checkQuizCover(cfg: ChildModeController, packageName: String): Boolean =
        checkQuizCover(this, cfg, packageName)

    companion object {
        private const val TAG = "MonitorService"
        private const val CHECK_INTERVAL_MS = 1000L

        @JvmField
        val DEFAULT_VALUE = 0

        /** Packages never treated as an app in front: the system UI and the framework. */
        @JvmField
        val exemptPackages: Set<String> = setOf("android", "com.android.systemui")

        private val SETTINGS_PACKAGES = setOf("com.android.settings")

        @Volatile
        @JvmStatic
        var instance: MonitorService? = null
            private set

        /** Starts the service as a foreground service; false if the system refused. */
        @JvmStatic
        fun start(context: Context): Boolean {
            return try {
                context.startForegroundService(Intent(context, MonitorService::class.java))
                true
            } catch (e: RuntimeException) {
                Log.w(TAG, "start failed: ${e.javaClass.simpleName}")
                false
            }
        }

        @JvmStatic
        fun isRunning(context: Context): Boolean = instance != null

        /** The package the accessibility service saw in front last. */
        @JvmStatic
        fun getCurrentForeground(): String? = ServiceRegistry.lastObservation?.packageName

        /** Whether the launcher window in front is the home screen or the recents overview. */
        @JvmStatic
        fun getAppMode(packageName: String): HomeTab =
            ServiceRegistry.launcherSurface?.invoke(packageName) as HomeTab? ?: HomeTab.UNKNOWN

        /** HOME for a package that answers the HOME intent, else APP. */
        @JvmStatic
        fun categoryOf(packageName: String): AppCategory {
            val service = instance ?: return AppCategory.APP
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val homes = service.packageManager.queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)
            return if (homes.any { it.activityInfo?.packageName == packageName }) AppCategory.HOME else AppCategory.APP
        }

        /**
         * Waits up to 600 ms for the launcher to show the recents overview; true if it did.
         */
        @JvmStatic
        suspend fun awaitOverview(service: MonitorService, packageName: String?, notifyUser: Boolean): Boolean {
            val pkg = packageName ?: return false
            for (attempt in 0 until 6) {
                if (getAppMode(pkg) == HomeTab.OVERVIEW) {
                    if (notifyUser) service.logEvent("overview $pkg")
                    return true
                }
                if (getCurrentForeground() != pkg) return false
                delay(100)
            }
            return false
        }

        /** True when the quiz or the quiz overlay already covers [packageName]. */
        @JvmStatic
        suspend fun checkQuizCover(service: MonitorService, cfg: ChildModeController?, packageName: String?): Boolean {
            if (packageName == null) return false
            if (QuizActivity.resumed) return true
            var covered = ServiceRegistry.overlayLabelCovers?.invoke(packageName) == true
            // In child mode the quiz comes as the card over the app in front (LorreVelOverlay, shown
            // by monitor.DeferredAction kind 4 once pending); the card's own checks decide.
            val card = (service.applicationContext as MainApplication).getRepository().quizCard
            if (!covered && cfg?.isGranted() == true && card != null) {
                covered = withContext(Dispatchers.Main) {
                    card.pendingShow = true
                    card.resumeAfterUnlock()
                    card.container != null
                }
            }
            if (covered) {
                service.foregroundPackage = packageName
            }
            return covered
        }
    }
}
