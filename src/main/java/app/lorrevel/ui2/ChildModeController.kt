/*
 * Runs child mode on a device-owner Android device: it loads a saved session record from a JSON
 * file, turns it into lock task features, a home launcher and a package plan that ValraNixManager
 * applies, and checks every app launch from the child home. applyGate is the repeated entry point.
 * With a requested session it re-checks device policy and re-applies the plan, at most once per 30
 * seconds unless the plan changes; otherwise it lifts the restrictions through applyRestriction.
 * initializeState runs once and is called first by startLock. getAllowlists caches the package
 * catalog for 60 seconds. The @Synchronized members share the chosen-package, quiz, cache and
 * timestamp fields under this instance's monitor. Launches run their unlock checks on the IO
 * dispatcher, then re-check that the caller is still in front before startActivity.
 */
package app.lorrevel.ui2

import device.admin.ProtectionChecker
import device.admin.ProtectionSnapshot
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.provider.Telephony
import androidx.lifecycle.Lifecycle
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.CompatibleChildHomeActivity
import app.velbetra.android.lorrevel.QuizActivity
import cn.zilvbaoapp.android.R
import compat.LaunchOptions
import d1.ActionCallable
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import monitor.AppUnlockLambda
import monitor.BackgroundTaskLambda
import org.json.JSONException
import org.json.JSONObject
import app.valranix.ValraNixManager

class ChildModeController(context: Context) {
    @JvmField
    val appContext: Context = context.applicationContext
    /** The application context, under the name the Java callers (AppUnlockLambda) read as a field. */
    @JvmField val context: Context = appContext
    /**
     * Reads child-mode.json from filesDir. A missing file gives an empty JSONObject. A file that
     * fails to parse or to validate is left on disk, openingAction gets a non-empty message and
     * the data becomes an empty object.
     */
    val store = ChildSessionStore().also { repo ->
        val file = File(context.filesDir, "child-mode.json")
        repo.file = file
        // An empty openingAction means the record loaded. A non-empty one makes hasPendingState
        // true and stops applyGate and startLock, which report it instead.
        repo.openingAction = ""
        val json = try {
            if (file.exists()) {
                JSONObject(file.readText()).also {
                    // Both validations run before the data is assigned, so a record that fails
                    // either one is handled like one that cannot be parsed.
                    ChildSessionStore.validateSession(it)
                    ChildSessionStore.validatePolicy(it)
                }
            } else {
                JSONObject()
            }
        } catch (e: Exception) {
            repo.openingAction = "\u513f\u7ae5\u6a21\u5f0f\u6062\u590d\u8bb0\u5f55\u65e0\u6cd5\u8bfb\u53d6\uff1b\u5df2\u4fdd\u7559\u539f\u6587\u4ef6\uff0c\u8bf7\u901a\u8fc7\u5bb6\u957f\u5165\u53e3\u8054\u7cfb\u5f00\u53d1\u8005\u6062\u590d\uff0c\u52ff\u5378\u8f7d\u6216\u6e05\u6570\u636e"
            JSONObject()
        }
        repo.data = json
    }
    val devicePolicy = DevicePolicyHelper(context)
    /**
     * Holds the per-package launch-check results that getLaunchCheckMessage reads.
     */
    private val appLaunchStatus = LaunchCheckStore(appContext)
    /**
     * Built on the first use, so creating the controller does not create the admin-state reader.
     */
    private val adminProvider: ProtectionChecker by lazy { ActionCallable(6, this).invoke() as ProtectionChecker }
    /** The admin-state reader, for callers that take it as a Lazy. */
    val deviceAdmin: Lazy<ProtectionChecker> get() = lazyOf(adminProvider)
    /**
     * Shares devicePolicy and store with this controller. All policy application, enabling and
     * disabling go through it.
     */
    private val stateUpdater = ValraNixManager().also { manager ->
        manager.owner = devicePolicy
        manager.store = store
        manager.helper = DataLoader(3)
    }
    /**
     * The Catalog built by getAllowlists, valid while cacheTimestamp is not negative and is at
     * most 60 seconds old.
     */
    private var lockController: Catalog? = null
    private var currentState: ChildPlan? = null
    /**
     * The package the child chose last, exposed as pendingPackage. resetState clears it.
     */
    private var gatedPackage: String? = null
    /**
     * Kept only while applyGate finds the quiz restriction still active. refreshGate clears it and
     * applies the gate again.
     */
    private var quizPackage: String? = null
    private var skipNextCheck = false
    /**
     * A parent approval that waits for the lock. isSettingUp confirms it once the lock holds, and
     * applyRestriction drops it.
     */
    var pendingResult: ControlStartApproval? = null
    /**
     * Volatile so that initialized_get can read it from another thread without the monitor.
     */
    @Volatile
    private var initialized = false
    @Volatile
    var statusMessage = store.openingAction as String
    /**
     * All three timestamps come from elapsedRealtime, so wall-clock changes do not affect them. A
     * value of -1 means the step has not run yet.
     */
    private var cacheTimestamp: Long = -1L
    private var lastLockCheckTime: Long = -1L
    private var lastPolicyTime: Long = -1L

    @Synchronized
    fun invalidateCache() { cacheTimestamp = -1L }

    /**
     * Sets the self-protection flag once, when it is unset and the admin state reports protection.
     * runCatching swallows any failure, so the callers carry on.
     */
    fun armRestore() {
        runCatching {
            if (!store.isSelfProtectionVerified() && adminProvider.readState().isProtected(false)) {
                store.setSelfProtectionVerified(true)
            }
        }
    }

    @Synchronized
    fun releaseRestriction(): ControlResult {
        val state = adminProvider.readState()
        val canStop = canEnterLock(state)
        if (!canStop) {
            return ControlResult("\u8bf7\u5148\u5173\u95ed\u7ba1\u63a7\uff0c\u786e\u8ba4\u5f53\u524d\u6388\u6743\u5c5e\u4e8e\u666e\u901a\u7ba1\u7406\u5458", false)
        }
        val result = adminProvider.revokeAdmin()
        // Only a successful revoke clears the self-protection flag. The admin's messages are
        // joined one per line.
        if (result.success) runCatching { store.setSelfProtectionVerified(false) }
        return ControlResult(result.messages.joinToString("\n"), result.success)
    }

    /**
     * A missing session counts as not requested.
     */
    fun isGranted() = store.getSession()?.requested == true

    /** Child-mode control is on: the session was requested. */
    fun isControlEnabled() = isGranted()

    @Synchronized
    fun enterErrorState(message: String) {
        resetState()
        runCatching {
            if (isGranted() && !isLockTaskActive()) stateUpdater.applyPolicy(buildLockState(true, false))
        }
        // Cleared after the apply, so the next applyGate compares against null and applies its
        // plan again.
        currentState = null
        statusMessage = "\u72b6\u6001\u5f02\u5e38\uff0c\u8bbf\u95ee\u9650\u5236\u672a\u5b8c\u5168\u786e\u8ba4\uff1a" + message + "\uff1b\u8bf7\u5bb6\u957f\u68c0\u67e5"
    }

    /**
     * UnlockCheckJob runs on IO and produces the launch intent; a null intent throws. Without a
     * session, the app opens directly only in phone-monitoring mode, when no session has started
     * in the meantime, the quiz checks pass and the activity is alive. With a session, the launch
     * goes through launchAndMonitor.
     */
    suspend fun launchApp(activity: QuizActivity, packageName: String, currentCheck: ResumeQuizCheck) {
        // Read before the IO work. The isGranted call in the condition below catches a session
        // that started meanwhile, and a direct launch is then refused.
        val hadSession = isGranted()
        val status = LorreVel.helper.getGateStore(appContext)
        val intent = withContext(Dispatchers.IO) {
            UnlockCheckJob(hadSession, status, this@ChildModeController, packageName, null).invokeSuspend(Unit) as Intent?
        } ?: error("\u6b64\u5e94\u7528\u65e0\u6cd5\u6253\u5f00")
        val keyguardManager = activity.getSystemService(KeyguardManager::class.java)!!
        if (!hadSession) {
            if (!status.isStrictModeEnabled() || isGranted()
                || !canLaunchQuizActivity(currentCheck as () -> Boolean, activity, keyguardManager, status, packageName, this)
                || activity.isFinishing || activity.isDestroyed) {
                error("\u6b64\u5e94\u7528\u6682\u65f6\u4e0d\u53ef\u7528")
            }
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // launchAndMonitor calls this lambda before and after its unlock checks, so the quiz
        // screen must still be resumed, unlocked and allowed both times.
        launchAndMonitor(activity, intent, packageName) {
            canLaunchQuizActivity(currentCheck as () -> Boolean, activity, keyguardManager, status, packageName, this)
        }
    }

    @Synchronized
    fun enforceKioskLock(activity: Activity) {
        // Returns quietly with no requested session, in systemGestures mode, or while the keyguard
        // is locked. In those cases it does not enter lock task.
        if (!isGranted() || isLockTaskActive()
            || (activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked) return
        val session = store.getSession()
        // A session without compatible, systemGestures or overview locks only from a home-category
        // launch. In child-home mode, only CompatibleChildHomeActivity locks.
        if (session != null && !session.compatible && !session.systemGestures && !session.overview
            && !activity.intent.hasCategory(Intent.CATEGORY_HOME)) return
        if (isChildHomeActive() && activity !is CompatibleChildHomeActivity) return
        // The device-owner state, the home launcher and the exact feature flags are checked before
        // startLockTask, so lock task never starts with wrong features. A failed check throws
        // IllegalStateException carrying its message.
        check(devicePolicy.isDeviceOwner
            && (isChildHomeActive() || devicePolicy.homeLauncher == devicePolicy.launcherComponent)
            && devicePolicy.lockTaskFeatures == computeLockTaskFlags()) {
            "\u5c1a\u672a\u786e\u8ba4\u8bbe\u5907\u7ba1\u7406\u6216\u513f\u7ae5\u684c\u9762"
        }
        check((activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
                .isLockTaskPermitted(activity.packageName)) {
            "\u7cfb\u7edf\u6ca1\u6709\u5141\u8bb8\u5b66\u4e60\u76d2\u9501\u5b9a\uff1b\u4e0d\u4f1a\u8fdb\u5165\u53ef\u968f\u610f\u9000\u51fa\u7684\u5c4f\u5e55\u56fa\u5b9a"
        }
        activity.startLockTask()
        // startLockTask alone does not prove the result. The mode must read LOCKED afterwards, or
        // the call throws.
        check(devicePolicy.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED) {
            "\u7cfb\u7edf\u9501\u5b9a\u5c1a\u672a\u751f\u6548\uff0c\u8bf7\u5728\u5bb6\u957f\u5165\u53e3\u91cd\u8bd5\u6216\u9000\u51fa"
        }
    }

    @Synchronized
    fun applyGate(gate: GateState): Boolean {
        // With no session and no load message there is nothing to enforce. Otherwise any thrown
        // check is caught, becomes statusMessage and gives false.
        if (!hasPendingState()) return true
        return runCatching {
            // An unreadable saved record stops enforcement, and its message becomes the status.
            check((store.openingAction as String).isEmpty()) { store.openingAction as String }
            val requested = isGranted()
            val pendingPackage = LorreVel.helper.getGateStore(appContext).isEnabled()
            val ready = isUsageBlocked()
            // Enforcement needs a requested session and either the gate store enabled or
            // startTiming set. Any other state lifts the restrictions in the else branch.
            if (requested && (pendingPackage || ready)) {
                val now = SystemClock.elapsedRealtime()
                check(devicePolicy.isApi28OrLater) { "\u7cfb\u7edf\u4efb\u52a1\u9501\u5b9a\u9700\u8981 Android 9 \u6216\u4ee5\u4e0a\uff0c\u8bf7\u5bb6\u957f\u9000\u51fa\u4fdd\u62a4" }
                check(devicePolicy.isDeviceOwner) { "\u8bbe\u5907\u7ba1\u7406\u8eab\u4efd\u4e0d\u53ef\u7528" }
                // systemGestures mode only refreshes the debug restriction on the 30-second
                // schedule. It then requires isFullyLocked, meaning device owner with lock task
                // mode NONE.
                if (isLockTaskActive()) {
                    // Example: with lastLockCheckTime at 1000, a call at 20000 gives 19000, which
                    // is not over 30000, so it is skipped; a call at 32000 gives 31000 and runs
                    // the step.
                    if (lastLockCheckTime < 0 || now - lastLockCheckTime > 30000L) {
                        stateUpdater.releaseDebugRestriction()
                        lastLockCheckTime = now
                    }
                    check(isFullyLocked()) { "\u7cfb\u7edf\u624b\u52bf\u7ba1\u63a7\u9700\u8981\u9000\u51fa\u4efb\u52a1\u9501\u5b9a" }
                    statusMessage = ""
                } else {
                    val reason = gate.reason
                    // The quiz restriction stays on only for a QUIZ reason, or a PENALTY while the
                    // timed quiz returns to that package, and only while isPackageRestricted still
                    // holds for it.
                    val quizRestrictionActive = quizPackage != null
                        && (reason == BlockReason.QUIZ || reason == BlockReason.PENALTY && isTimedQuizReturningTo(quizPackage!!))
                        && isPackageRestricted(quizPackage!!)
                    // A stale quiz package is dropped so that buildLockState no longer passes it
                    // on.
                    if (!quizRestrictionActive) quizPackage = null
                    // When the gate blocks and the chosen package is allowed but not an entry
                    // package, the choice is cleared. With gatedPackage null, the let gives null,
                    // which is not false, so nothing is cleared.
                    if (!quizRestrictionActive && gatedPackage?.let { isHiddenPackage(it) } == false
                        && gate.reason != BlockReason.NONE
                        && gatedPackage in LorreVel.helper.getGateStore(appContext).getAllowedPackages()) {
                        resetState()
                    }
                    // The full device-policy refresh runs at most once per 30 seconds: debug
                    // restriction, uninstall protection, feature flags and home launcher, then a
                    // check. lastLockCheckTime is set only after the check passes, so a failure
                    // repeats on the next call.
                    if (lastLockCheckTime < 0 || now - lastLockCheckTime > 30000L) {
                        stateUpdater.releaseDebugRestriction()
                        devicePolicy.enableUninstallProtection()
                        if (devicePolicy.lockTaskFeatures != computeLockTaskFlags()) {
                            val flags = computeLockTaskFlags()
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                // setLockTaskFeatures exists only from API 28, the same level that
                                // computeLockTaskFlags needs for non-zero flags.
                                devicePolicy.devicePolicyManager.setLockTaskFeatures(devicePolicy.adminComponent, flags)
                            }
                        }
                        if (!isChildHomeActive() && devicePolicy.homeLauncher != devicePolicy.launcherComponent) devicePolicy.setHomeLauncher(devicePolicy.launcherComponent)
                        check(devicePolicy.lockTaskFeatures == computeLockTaskFlags()
                            && (isChildHomeActive() || devicePolicy.homeLauncher == devicePolicy.launcherComponent)) {
                            "\u7cfb\u7edf\u5c1a\u672a\u786e\u8ba4\u5bfc\u822a\u9650\u5236\u6216\u513f\u7ae5\u684c\u9762"
                        }
                        lastLockCheckTime = now
                    }
                    val policyState = buildLockState(gate.reason != BlockReason.NONE, quizRestrictionActive)
                    // The plan is applied again when it differs from the last one by equals, or
                    // when 30 seconds have passed, so a changed plan takes effect at once.
                    if (policyState != currentState || lastPolicyTime < 0 || now - lastPolicyTime > 30000L) {
                        stateUpdater.applyPolicy(policyState)
                        currentState = policyState
                        lastPolicyTime = now
                    }
                    statusMessage = ""
                }
            } else {
                // A failed lift throws its message, which the getOrElse handler turns into
                // statusMessage.
                applyRestriction(gate.usage)
                    .also { result -> check(result.success) { result.message } }
                statusMessage = ""
            }
            true
        }.getOrElse { error ->
            statusMessage = error.message ?: "\u513f\u7ae5\u6a21\u5f0f\u7b56\u7565\u8bfb\u53d6\u5931\u8d25"
            false
        }
    }

    /**
     * Acts only while a quiz package is set. A false result or an exception leads to
     * enterErrorState, using the exception message or else the statusMessage that applyGate just
     * wrote.
     */
    @Synchronized fun refreshGate() {
        if (quizPackage == null) return
        quizPackage = null
        val result = runCatching { applyGate(LorreVelHelper.sharedInstance.buildStatus(appContext)) }
        if (result.getOrNull() != true) {
            enterErrorState(result.exceptionOrNull()?.message ?: statusMessage)
        }
    }

    @Synchronized fun startLock(): ControlResult {
        // initializeState runs at most once, then a load message refuses the start.
        initializeState()
        (store.openingAction as String).takeIf(String::isNotEmpty)?.let { return ControlResult(it, false) }
        resetState()
        // Clearing the cache and both timestamps makes the next applyGate rebuild the catalog and
        // run the full device-policy refresh at once.
        invalidateCache()
        lastLockCheckTime = -1L
        lastPolicyTime = -1L
        val status = LorreVelHelper.sharedInstance.buildStatus(appContext)
        return stateUpdater.enableValraNix(buildLockState(status.reason != BlockReason.NONE, false), isChildHomeActive(), isLockTaskActive(), isTaskLockMode())
            .also { statusMessage = if (!it.success && hasPendingState()) it.message else "" }
    }

    @Synchronized fun applyRestriction(usage: UsageSnapshot? = null, onResult: () -> Any? = DataLoader(0)): ControlResult {
        pendingResult = null
        // When the lock is in force, the self-protection flag is set before disabling. A failed
        // lock check counts as not locked.
        if (isGranted() && runCatching { isFullyLocked() }.getOrDefault(false))
            armRestore()
        val status = LorreVel.helper.getGateStore(appContext)
        return stateUpdater.disableValraNix(ActionTask(status, usage, this, 2), onResult)
            .also {
                // Only a successful disable clears the package state and timestamps, so a failed
                // one keeps the throttling as it was.
                if (it.success) {
                    resetState()
                    lastLockCheckTime = -1L
                    lastPolicyTime = -1L
                }
                statusMessage = if (it.success) "" else it.message
            }
    }

    fun resetState() {
        gatedPackage = null
        quizPackage = null
        skipNextCheck = false
        currentState = null
    }

    @Synchronized fun buildLockState(gateBlocked: Boolean, quizRestrictionActive: Boolean): ChildPlan {
        val status = LorreVel.helper.getGateStore(appContext)
        val lock = getAllowlists()
        val activeBlocked = lock.retained as Set<String>
        val activeSet = lock.controllable as Set<String>
        val rejected = lock.forbidden as Set<String>
        val visibleSet = lock.entries as Set<String>
        val backupSet = lock.settings as Set<String>
        // Example: allowed {a, b, s} with forbidden {s} gives {a, b}. The managed set then adds
        // the controllable packages and the session's ownedSuspensions, with a null session adding
        // nothing.
        val backupBlocked = status.getAllowedPackages() - rejected
        val entrySet = status.getTrackedPackages() union activeSet
        val knownSet = activeSet + backupBlocked
        val managedSet = knownSet + (store.getSession()?.ownedSuspensions as Set<String>? ?: emptySet())
        // Nothing is hidden in systemGestures mode. Otherwise the settings packages and the
        // alternate homes are hidden; the cast applies to alternateHomes only.
        val hidden = if (isLockTaskActive()) emptySet() else backupSet + lock.alternateHomes as Set<String>
        return partitionApps(
            devicePolicy.packageName, backupBlocked, entrySet, activeBlocked, managedSet, rejected,
            gateBlocked, gatedPackage, visibleSet,
            isTaskLockMode(), hidden, quizPackage.takeIf { quizRestrictionActive }
        )
    }

    @Synchronized fun initializeState() {
        // Sets initialized even after a failure, so a failed restore is not retried on later
        // calls; the failure only shows in statusMessage.
        if (initialized) return
        val result = runCatching {
            // The pending policy is restored before any state is read, so the branches below see
            // it.
            stateUpdater.restorePendingPolicy()
            val status = LorreVel.helper.getGateStore(appContext)
            when {
                // An enforced session re-applies the fully blocked plan unless in systemGestures
                // mode, and refreshes the debug restriction.
                isGranted() && status.isEnabled() && devicePolicy.isDeviceOwner && devicePolicy.isApi28OrLater -> {
                    if (!isLockTaskActive()) stateUpdater.applyPolicy(buildLockState(true, false))
                    stateUpdater.releaseDebugRestriction()
                    ControlResult("", true)
                }
                // With nothing pending, phone-monitoring mode or a disabled gate needs no action.
                // The remaining cases lift the restrictions through applyRestriction.
                !hasPendingState() && status.isStrictModeEnabled() -> ControlResult("", true)
                !hasPendingState() && !status.isEnabled() -> ControlResult("", true)
                else -> applyRestriction()
            }
        }.getOrElse { error -> ControlResult(error.message ?: "\u4e0a\u6b21\u7ba1\u63a7\u6062\u590d\u5931\u8d25", false) }
        statusMessage = if (result.success) "" else result.message
        initialized = true
    }

    fun getLaunchCheckMessage(): String? {
        val packages = LorreVel.helper.getGateStore(appContext).getManagedPackages()
        // The stored results are loaded only when an installed managed package exists. The result
        // is null when every such package is recorded as "opened".
        val pendingPackages = appLaunchStatus.filterInstalled(packages)
        val statuses = if (pendingPackages.isEmpty()) emptyMap() else appLaunchStatus.loadResults()
        return if (pendingPackages.isEmpty() || pendingPackages.all { statuses[it] == "opened" })
            null else appContext.getString(R.string.lorrevel_control_app_launch_check_required)
    }

    fun computeLockTaskFlags(): Int {
        var flags = 0
        // Below API 28 the base is 0. From API 28 it is SYSTEM_INFO, HOME, GLOBAL_ACTIONS and
        // KEYGUARD, plus BLOCK_ACTIVITY_START_IN_TASK from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flags = DevicePolicyManager.LOCK_TASK_FEATURE_BLOCK_ACTIVITY_START_IN_TASK
            }
            flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or
                DevicePolicyManager.LOCK_TASK_FEATURE_HOME or
                DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS or
                DevicePolicyManager.LOCK_TASK_FEATURE_KEYGUARD
        }
        val childHome = isChildHomeActive()
        val overview = isTaskLockMode()
        val homeAndOverview = DevicePolicyManager.LOCK_TASK_FEATURE_HOME or DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW
        // Child-home mode is checked first and removes HOME and OVERVIEW; overview mode adds both.
        // enforceKioskLock, applyGate and isLockEnforced compare the device's features to this
        // value exactly, so any change here changes their results.
        if (childHome) return flags and homeAndOverview.inv()
        if (overview) return flags or homeAndOverview
        return flags
    }

    /**
     * Compares against the part of the home launcher string before '/'. A null launcher never
     * matches.
     */
    fun isCurrentLauncher(pkg: String): Boolean = pkg == devicePolicy.homeLauncher?.substringBefore('/')

    fun isLockTaskActive(): Boolean = store.getSession()?.systemGestures ?: false

    fun isUsageBlocked(): Boolean = store.getSession()?.startTiming ?: false

    fun isTaskLockMode(): Boolean = store.getSession()?.overview ?: false

    /**
     * Unlike the three flags above it, this one defaults to true when there is no session.
     */
    fun isChildHomeActive(): Boolean = store.getSession()?.compatible ?: true

    val initialized_get: Boolean get() = initialized

    /*
     * The names AppUnlockLambda (the unlock checks of launchAndMonitor) reads, handed on to the
     * members that hold them.
     */
    /** A child session was requested. */
    fun isLockActive(): Boolean = isGranted()

    /** The system lock is in force (lock task LOCKED, or NONE in systemGestures mode). */
    fun isLockConfirmed(): Boolean = isFullyLocked()

    /** systemGestures mode: apps start without lock task tracking. */
    fun isInLockTask(): Boolean = isLockTaskActive()

    fun getCatalog(): Catalog = getAllowlists()

    /** The package the child chose last; isAllowedPackage/isPackageRestricted follow it. */
    var pendingPackage: String?
        get() = gatedPackage
        set(value) { gatedPackage = value }

    /** Set once the chosen package passed its check: the next check is skipped. */
    var pendingApproved: Boolean
        get() = skipNextCheck
        set(value) { skipNextCheck = value }

    fun applyGateState(gate: GateState): Boolean = applyGate(gate)

    /** The device policy the launch is checked against (lock task packages, suspended packages). */
    @JvmField val launchPolicy: DevicePolicyHelper = devicePolicy

    fun hasAllPermissions(): Boolean {
        val granted = grantedPermissions(appContext)
        // Kinds that are not required are ignored, so only a missing required kind gives false.
        return PermissionKind.entries.all { !it.required || it in granted }
    }

    /**
     * A session or a load message counts as pending.
     */
    fun hasPendingState(): Boolean = store.getSession() != null || (store.openingAction as String).isNotEmpty()

    /** Child mode holds the device: a session or an unreadable saved record. */
    fun isLocked() = hasPendingState()

    /**
     * A start whose parent approval (pendingResult, set by enableControl) is not confirmed yet.
     * Once the lock holds, the approval is saved (ParentAccountManager.confirmApproval) and the
     * setup is over.
     */
    @Synchronized fun isSettingUp(): Boolean {
        val approval = pendingResult ?: return false
        // Returns true while an approval waits and the lock is not in force. Once the lock holds,
        // this query confirms the approval and clears it, so the confirmation happens at most
        // once.
        if (!isFullyLocked()) return true
        ((appContext as MainApplication).receiverProvider.value as ParentAccountManager).confirmApproval(approval)
        pendingResult = null
        return false
    }

    /** Control is held back while its start is still being set up. */
    fun isSuspended(): Boolean = isSettingUp()

    /** The device policy holds the child lock. */
    fun isPolicyActive(): Boolean = isFullyLocked()

    /** The accessibility guard (MathLockService) is connected. */
    fun isGuardActive(): Boolean = ServiceRegistry.isEnabled()

    fun isDeviceOwnerLocked() = devicePolicy.isDeviceOwner && devicePolicy.isApi28OrLater

    fun isLockEnforced(): Boolean {
        if (!isGranted()) return false
        // Any exception from a device-policy read counts as not enforced.
        return runCatching {
            devicePolicy.isDeviceOwner && devicePolicy.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED
                && (isChildHomeActive() || devicePolicy.homeLauncher == devicePolicy.launcherComponent)
                && devicePolicy.lockTaskFeatures == computeLockTaskFlags()
        }.getOrDefault(false)
    }

    fun isFullyLocked(): Boolean {
        // In systemGestures mode, apps run outside lock task, so the expected mode is NONE. In
        // other modes, isLockEnforced requires LOCKED.
        if (isLockTaskActive()) return isGranted() && devicePolicy.isDeviceOwner && devicePolicy.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE
        return isLockEnforced()
    }

    fun canEnterLock(state: ProtectionSnapshot): Boolean {
        // A failed mode read gives false, so the admin is not revoked.
        if (hasPendingState() || LorreVel.helper.getGateStore(appContext).isEnabled() || state.errors.isNotEmpty() || state.owner || !state.admin) return false
        return runCatching { devicePolicy.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE }.getOrDefault(false)
    }

    @Throws(IOException::class, JSONException::class)
    @Synchronized fun confirmLockEligibility() {
        val status = LorreVel.helper.getGateStore(appContext)
        // Allowed only in the SETUP first-run phase with the gate off and nothing pending. The
        // admin must then be owner and admin with user-control support and no errors before
        // verifyExitProtection runs.
        check(status.getFirstRunPhase() == FirstRunPhase.SETUP && !status.isEnabled() && !hasPendingState()) {
            "\u8bf7\u5148\u5173\u95ed\u7ba1\u63a7\uff0c\u518d\u9a8c\u8bc1\u9632\u9000\u51fa\uff0f\u5f3a\u505c"
        }
        val state = adminProvider.readState()
        check(state.owner && state.admin && state.supportsUserControl && state.errors.isEmpty()) {
            "\u8bf7\u5148\u5b8c\u6210\u8bbe\u5907\u7ba1\u7406\u6388\u6743"
        }
        stateUpdater.verifyExitProtection()
    }

    @Synchronized fun isBlockedPackage(pkg: String): Boolean = pkg in getAllowlists().settings

    @Synchronized fun isHiddenPackage(pkg: String): Boolean = pkg in getAllowlists().entries

    @Synchronized fun isAllowedPackage(packageName: String?): Boolean {
        if (packageName == null) return false
        // A null package is never allowed, and this app's own package always is.
        if (packageName == devicePolicy.packageName) return true
        val lock = getAllowlists()
        val status = LorreVel.helper.getGateStore(appContext)
        // In phone-monitoring or systemGestures mode, a forbidden package is refused even when it
        // is also retained or managed.
        return if (status.isStrictModeEnabled() || isLockTaskActive()) {
            packageName !in lock.forbidden && (packageName in lock.retained || packageName in lock.entries || packageName in status.getManagedPackages())
        } else when {
            isTaskLockMode() -> packageName in lock.retained || packageName in devicePolicy.lockTaskPackages
            else -> packageName in lock.retained || packageName in lock.entries || packageName == gatedPackage && !skipNextCheck && packageName in devicePolicy.lockTaskPackages
        }
    }

    /**
     * Every condition must hold. Among them: the package is the unapproved choice, no special
     * session mode is set, the lock is enforced, the guard is on, and the package is allowed, not
     * an entry package, a lock task package and not suspended.
     */
    @Synchronized fun isPackageRestricted(pkg: String): Boolean = gatedPackage == pkg && !skipNextCheck && !isTaskLockMode() && !isLockTaskActive() && !isUsageBlocked() && isLockEnforced() && ServiceRegistry.isEnabled()
        && pkg in LorreVel.helper.getGateStore(appContext).getAllowedPackages() && !isHiddenPackage(pkg)
        && pkg in devicePolicy.lockTaskPackages && !devicePolicy.isPackageSuspended(pkg)

    @Synchronized fun getAllowlists(): Catalog {
        val now = SystemClock.elapsedRealtime()
        val cached = lockController
        // Example: with cacheTimestamp 5000, a call at 64000 gives 59000, which is within 60000,
        // so the cached catalog is returned; a call at 66000 rebuilds it.
        if (cached != null && cacheTimestamp >= 0 && now - cacheTimestamp <= 60000L) return cached
        val index = PackageQuery(appContext)
        val emergencyDialer = index.getCallSupportPackages()
        val emergencyDialerInstalled = index.getManagedApplications()
        val contacts = index.getProtectedPackages()
        val contactsInstalled = index.getInstalledCallSupportPackages()
        val settings = index.getSettingsPackages()
        val uninstall = index.getUninstallPackages()
        // Uses the home saved in the session's backup together with the current home launcher.
        val managedHomes = index.getBlockedPackages(store.getSession()?.backup?.home, devicePolicy.homeLauncher)
        return Catalog(emergencyDialer, emergencyDialerInstalled, contacts, contactsInstalled, settings, uninstall, managedHomes).also {
            lockController = it
            cacheTimestamp = now
        }
    }

    fun isEssentialPackage(pkg: String): Boolean {
        val packages = PackageQuery(appContext)
        // Matches the fixed in-call UI package, the default dialer and the default SMS app, which
        // Telephony may report as null.
        return pkg == "com.android.incallui" || pkg == packages.getDefaultDialerPackage() || pkg == Telephony.Sms.getDefaultSmsPackage(appContext)
    }

    suspend fun launchWithFocusCheck(activity: Activity, intent: Intent, packageName: String) {
        // Only a requested session gets the monitored launch, checked by window focus. Otherwise
        // the app starts directly in a new task.
        if (isGranted()) launchAndMonitor(activity, intent, packageName, activity::hasWindowFocus)
        else activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    suspend fun launchAndMonitor(
        sender: Activity,
        intent: Intent,
        packageName: String,
        verifyForeground: () -> Boolean
    ) {
        try {
            // Checked before the unlock checks and again after them, because the activity may
            // finish or lose the foreground during the IO step.
            check(isGranted() && verifyForeground() && !sender.isFinishing) {
                "\u8bf7\u4ece\u513f\u7ae5\u684c\u9762\u91cd\u65b0\u9009\u62e9\u5e94\u7528"
            }
            withContext(Dispatchers.IO) {
                AppUnlockLambda(this@ChildModeController, packageName, null, 2).invokeSuspend(Unit)
            }
            check(isGranted() && verifyForeground() && !sender.isFinishing && !sender.isDestroyed) {
                "\u9875\u9762\u5df2\u5207\u6362\uff0c\u8bf7\u4ece\u513f\u7ae5\u684c\u9762\u91cd\u65b0\u9009\u62e9\u5e94\u7528"
            }
            // In systemGestures mode the app starts as a plain new task, without the home signal
            // or the launch options.
            if (isLockTaskActive()) {
                sender.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            }

            if (isChildHomeActive())
                (appContext.applicationContext as MainApplication).repository.show(isEssentialPackage(packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Always false for a non-null package, so CLEAR_TOP is not added here.
            val essential = synchronized(this) { null == packageName }
            if (essential) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Overview mode keeps the launched app in recents; other modes keep it out.
            if (!isTaskLockMode()) intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            synchronized(this) { SystemClock.elapsedRealtime() }
            check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                "\u7cfb\u7edf\u4efb\u52a1\u9501\u5b9a\u9700\u8981 Android 9 \u6216\u4ee5\u4e0a"
            }
            // The basic options pass through LaunchOptions.prepare before the start.
            sender.startActivity(intent, LaunchOptions.prepare(ActivityOptions.makeBasic()).toBundle())
            if (essential) synchronized(this) { null == packageName }
        } catch (e: Exception) {
            // NonCancellable lets the cleanup finish even when the coroutine was cancelled, and
            // the original exception is then rethrown.
            withContext(Dispatchers.IO + NonCancellable) { BackgroundTaskLambda(9, this@ChildModeController, null).invoke(this) }
            throw e
        }
    }

    companion object {
        /** Brings up the child home (the system home screen when control is off). */
        fun showHome(context: Context) = LorreVelHelper.defaultInstance.goHome(context)

        /**
         * The conditions short-circuit in order, so currentCheck runs first and the package check,
         * which builds a fresh status, runs last.
         */
        fun canLaunchQuizActivity(
            currentCheck: () -> Boolean,
            activity: QuizActivity,
            keyguardManager: KeyguardManager,
            status: LorreVel,
            packageName: String,
            stateHolder: ChildModeController
        ) = currentCheck() && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            && !keyguardManager.isKeyguardLocked && !keyguardManager.isDeviceLocked
            && isPackageAllowedUnlocked(status, packageName, stateHolder)

        /**
         * The package must be in the allowed set and the fresh status must show no block reason.
         */
        fun isPackageAllowedUnlocked(status: LorreVel, packageName: String, stateHolder: ChildModeController) =
            status.getAllowedPackages().contains(packageName)
                && LorreVelHelper.sharedInstance.buildStatus(stateHolder.appContext).reason == BlockReason.NONE
    }
}

/** The apps the child may open once the gate allows it: the managed and the free ones. */
@Suppress("UNCHECKED_CAST")
private fun LorreVel.getAllowedPackages(): Set<String> = allPackagesOrdered() as Set<String>

/** The apps the parent put under quiz control; the launch check covers exactly these. */
@Suppress("UNCHECKED_CAST")
private fun LorreVel.getManagedPackages(): Set<String> = getPackages() as Set<String>

/** The apps the monitor follows now (none while the gate is off or the overlay paused). */
@Suppress("UNCHECKED_CAST")
private fun LorreVel.getTrackedPackages(): Set<String> = synchronized(this) { LorreVel.monitoredPackages(state) as Set<String> }

/** Phone monitoring: the quiz gate watches every managed app without child mode. */
private fun LorreVel.isStrictModeEnabled(): Boolean = isPhoneMonitoring()
