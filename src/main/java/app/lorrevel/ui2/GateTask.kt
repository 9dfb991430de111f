/*
 * Bundles many small UI and device-policy actions into one callable object, so that each can be
 * passed around as a plain function. The constructor stores a kind code and two operands. invoke
 * casts the operands to the types that kind expects and runs the action. Some kinds only detach
 * views or callbacks. Others query DevicePolicyHelper through a ValraNixManager's owner, leave
 * lock task mode with bounded retries, build the app-management JSON for AdminServer, or start
 * activities and dialogs. Kinds with no branch (6, 15, 18 and any others) fall to else and return
 * Unit.
 */
package app.lorrevel.ui2

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.valranix.ValraNixManager
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.AiSettingsActivity
import app.velbetra.android.lorrevel.AppLaunchCheckActivity
import app.velbetra.android.lorrevel.ChildHomeActivity
import app.velbetra.android.lorrevel.FeedbackActivity
import app.velbetra.android.lorrevel.ParentRulesActivity
import app.velbetra.android.lorrevel.ParentStatsActivity
import app.velbetra.android.lorrevel.PermissionSetupActivity
import app.velbetra.android.lorrevel.ProtectedSettingsActivity
import app.velbetra.android.lorrevel.QuizHomeActivity
import app.widget.Callback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import monitor.CoroutineTask
import monitor.DispatchTask
import java.time.DayOfWeek
import org.json.JSONArray
import org.json.JSONObject
import app.lorrevel.ui2.AppVisit as PendingGrant
import app.lorrevel.ui2.GateActivityBase as BaseActivity

/** Several small actions in one class; [kind] selects the one that [invoke] runs on [first] and [second]. */
@Suppress("UNCHECKED_CAST")
class GateTask(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : () -> Any? {

    /**
     * Drops owner and moves kind to the front; windowManager becomes first and view becomes
     * second, the layout that kinds 1 and 11 expect.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(owner: Any?, windowManager: WindowManager, view: View, kind: Int) : this(kind, windowManager, view)

    /**
     * Always builds kind 17, and the QuizHomeActivity is not kept, so invoke returns settings
     * copied with rewardMinutes parsed from input.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(settings: GateSettings, activity: QuizHomeActivity, input: EditText) : this(17, settings, input)

    /**
     * The result type depends on kind: Boolean for 4, 7 and 8, JSONObject for 10, GateSettings for
     * 17, and Unit otherwise. If first or second has the
     * wrong type for the kind, the cast throws.
     */
    override fun invoke(): Any? {
        return when (kind) {
            // removeView already returns Unit, so this branch needs no explicit Unit.
            0 -> (first as FrameLayout).removeView(second as IconAnimationView)
            1 -> {
                val windowManager = first as WindowManager
                val view = second as IconAnimationView
                // Any exception is discarded, for example when the view is no longer attached to
                // the window manager, so kind 1 still returns Unit.
                runCatching { windowManager.removeViewImmediate(view) }
                Unit
            }
            2 -> {
                (first as View).removeCallbacks(second as DispatchTask)
                Unit
            }
            3 -> {
                (first as AppLaunchCheckActivity).startCheck(second as String, false)
                Unit
            }
            4 -> {
                val activity = first as BaseActivity
                val dialog = second as AlertDialog
                // All three conditions must hold, so a dialog that is still showing on a paused or
                // finishing page gives false.
                activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !activity.isFinishing && dialog.isShowing
            }
            5 -> {
                val activity = first as ChildHomeActivity
                val app = second as ChildApp
                // task is built on every call but launched only the first time, wrapped in a
                // mode-3 ChildHomeCoroutine; actionStarted is set before launch, so later invokes
                // do nothing.
                val task = ChildHomeCoroutine(activity, app, null, 6)
                if (!activity.actionStarted) {
                    activity.actionStarted = true
                    activity.scope.launch(
                        block = ChildHomeCoroutine(activity, task, null, 3) as suspend CoroutineScope.() -> Unit)
                }
                Unit
            }
            7 -> {
                // Kind 7 is true when none of the given restriction keys is set for the user; an
                // empty set gives true, because all returns true on empty.
                val helper = (second as ValraNixManager).owner as DevicePolicyHelper
                (first as Set<String>).all { !helper.userManager.hasUserRestriction(it) }
            }
            8 -> {
                // Kind 8 is the inverse check of kind 21: true when no listed package is
                // suspended, and also true for an empty set.
                val helper = (second as ValraNixManager).owner as DevicePolicyHelper
                (first as Set<String>).all { !helper.isPackageSuspended(it) }
            }
            9 -> {
                val deviceManager = first as ValraNixManager
                val stopSpinner = second as () -> Any?
                val helper = deviceManager.owner as DevicePolicyHelper
                // The spinner callback runs only while lock task mode is active (state not 0), and
                // its failure is ignored so the exit continues.
                if (helper.lockTaskModeState != 0) {
                    runCatching { stopSpinner() }
                }
                helper.setLockTaskPackages(emptySet())
                // At most 10 checks with 9 waits between them; if the state is still non-zero
                // after the tenth check, the IllegalStateException below is thrown.
                for (attempt in 0 until 10) {
                    if (helper.lockTaskModeState == 0) return Unit
                    // Wait between checks, but not after the last one.
                    if (attempt < 9) (deviceManager.retryDelay as () -> Any?)()
                }
                throw IllegalStateException("系统仍在退出锁定，请稍后重试")
            }
            // Kind 10 builds the app-management JSON: the store's all-apps and excluded settings,
            // the current selection, one entry per choosable app, and the manageable flag.
            10 -> {
                val guard = first as ValraNixManager
                val server = second as AdminServer
                val store = server.store()
                val selection = store.appSelection()
                val monitoredAuthorized = selection.allSelected()
                val exemptionAuthorized = selection.free
                val visibleApps = guard.launchableApps()
                val authorizedLookup = monitoredAuthorized + exemptionAuthorized
                val installedPackages = visibleApps.map { it.pkg }
                // These are the selected or exempted packages that are not launchable; for
                // example, authorized {a, b} and launchable [a] give {b}, which is listed as a
                // placeholder labelled with its package name.
                val unavailableRequests = authorizedLookup - installedPackages.toSet()
                val unavailableApps = unavailableRequests.map { AppItem(it, it) }
                val choices = visibleApps + unavailableApps
                val installedEnvelope = JSONObject().put("allApps", store.allApps())
                    .put("excluded", JSONArray(store.excludedApps().toList()))
                val selectionJson = JSONObject().put("monitored", JSONArray(selection.monitored.sorted()))
                    .put("free", JSONArray(exemptionAuthorized.sorted())).put("mode", selection.mode.name)
                    .put("monitorExclusions", JSONArray(selection.monitorExclusions.sorted()))
                // JSONObject.put returns the same object, so installedEnvelope, installedList and
                // withApps are one object filled step by step.
                val installedList = installedEnvelope.put("selection", selectionJson)
                val entries = choices.map { entry ->
                    val selected = entry.pkg in monitoredAuthorized
                    val exempted = entry.pkg in exemptionAuthorized
                    val confirmed = JSONObject().put("package", entry.pkg).put("label", entry.label).put("system", entry.system)
                    // selectable is false only when the entry carries a reason; a disabled app
                    // stays selectable and gets the disabled note in reason instead.
                    val withSelectable = confirmed.put("selectable", entry.reason == null)
                    val issue = entry.reason ?: if (entry.enabled) null else "系统已停用，可先添加"
                    // reason joins the issue and the exemption tag with " · ", dropping whichever
                    // is null; an app with neither gets empty reason text.
                    val statusTag = "免监控".takeIf { exempted }
                    withSelectable.put("reason", listOfNotNull(issue, statusTag).joinToString(" · "))
                        .put("selected", selected)
                        .put("free", exempted)
                }
                val withApps = installedList.put("apps", JSONArray(entries))
                val app = server.context.applicationContext as MainApplication
                // manageable is false while the child-mode controller has pending state; this
                // object is what kind 10 returns.
                withApps.put("manageable", !app.repositoryProvider.value.pendingAdditionsActive())
            }
            11 -> {
                val windowManager = first as WindowManager
                val layout = second as LinearLayout
                // Same as kind 1, for a LinearLayout overlay instead of an IconAnimationView.
                runCatching { windowManager.removeViewImmediate(layout) }
                Unit
            }
            12 -> {
                (first as ParentRulesActivity).showDayPicker(second as DayOfWeek)
                Unit
            }
            13 -> {
                val prefs = first as SharedPreferences
                val activity = second as PermissionSetupActivity
                // The prompt is recorded as asked, both in prefs and on the activity, before the
                // POST_NOTIFICATIONS request is launched.
                prefs.edit { putBoolean("asked", true) }
                activity.askedNotificationPermission = true
                activity.notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
                Unit
            }
            14 -> {
                // Intents are tried in list order; an ActivityNotFoundException or
                // SecurityException moves on to the next one. The first successful start returns
                // Unit. If none succeeds, or the list is empty, an ActivityNotFoundException is
                // thrown.
                val intents = first as ArrayList<*>
                val activity = second as PermissionSetupActivity
                // Start the first intent that resolves; fall through to the next one otherwise.
                for (intent in intents) {
                    try {
                        activity.startActivity(intent as Intent)
                    } catch (exception: ActivityNotFoundException) {
                        continue
                    } catch (exception: SecurityException) {
                        continue
                    }
                    return Unit
                }
                throw ActivityNotFoundException()
            }
            16 -> {
                val activity = first as ProtectedSettingsActivity
                val packageName = second as String
                // The grant is stored only when a PIN exists and the current auth revision is
                // authorized; either way ParentAuthGate is reset and the activity finishes.
                val authRevision = activity.session.getAuthRevision()
                if (activity.session.hasPin()) {
                    if (ParentAuthGate.isAuthorized(authRevision)) {
                        // The monitor lets the page stay in front while this grant holds.
                        synchronized(LorreVelHelper.spareInstance) {
                            // The grant expires 90000 ms (90 s) after now on elapsedRealtime,
                            // which keeps counting through sleep and ignores wall-clock changes;
                            // it is written under the lock on LorreVelHelper.spareInstance.
                            LorreVelHelper.unlockGrant =
                                PendingGrant(packageName, authRevision, SystemClock.elapsedRealtime() + 90000, false)
                        }
                    }
                }
                ParentAuthGate.reset()
                activity.finish()
                Unit
            }
            // Kind 17 returns a new GateSettings from the data-class copy; the settings passed in
            // are left unchanged.
            17 -> (first as GateSettings).copy(rewardMinutes = QuizHomeActivity.parseIntInput(second as EditText))
            19 -> {
                val activity = first as QuizHomeActivity
                val dialog = second as AlertDialog
                // The flag is set before the rules screen opens, so the learning-mode dialog can
                // be reopened when this page resumes.
                activity.createActivityEvent = true
                dialog.dismiss()
                QuizHomeActivity.openScreen(activity, ParentRulesActivity::class.java)
                Unit
            }
            // Kind 20 passes the Callback to the stored function and discards that function's
            // result.
            20 -> {
                (first as (Any?) -> Any?)(second as Callback)
                Unit
            }
            // ValraNixManager.applyPolicy: every package it suspended (and the input method it added) is suspended now.
            21 -> ((second as ValraNixManager).owner as DevicePolicyHelper).let { helper -> (first as Set<String>).all { helper.isPackageSuspended(it) } }
            else -> Unit
        }
    }
}

/*
 * The names this file uses, handed on to the members that do the work.
 */

/** The wait ValraNixManager.retryUntilTrue also runs between its checks (helper). */
private val ValraNixManager.retryDelay: Any? get() = helper

/**
 * The admin server's profile is the LorreVel store that kind 10 reads its selection and settings
 * from.
 */
private fun AdminServer.store(): LorreVel = profile()

private fun LorreVel.appSelection(): AppManagementSelection = currentSelection()

private fun LorreVel.allApps(): Boolean = isAllApps()

/**
 * The cast is unchecked: only the Set itself is checked, so a wrong element type fails later, when
 * an element is used as a String.
 */
@Suppress("UNCHECKED_CAST")
private fun LorreVel.excludedApps(): Set<String> = getExcludedApps() as Set<String>

/**
 * The cast is unchecked in the same way; a non-ManagedApplication element fails only when kind 10
 * reads its package name.
 */
@Suppress("UNCHECKED_CAST")
private fun ValraNixManager.launchableApps(): List<ManagedApplication> = getLaunchableApps() as List<ManagedApplication>

private val ManagedApplication.pkg: String get() = packageName

/** An app that is selected but not installed: no system flag, no reason, not disabled. */
private fun AppItem(packageName: Any?, label: Any?) = ManagedApplication(packageName as String, label as String, false, null, true)

/** Pending control state, which QuizTaskLambda kind 8 also checks before the app list is changed. */
private fun ChildModeController.pendingAdditionsActive(): Boolean = hasPendingState()

private fun ParentRulesActivity.showDayPicker(day: DayOfWeek) = showDay(day)

/** The one-shot request to reopen the learning-mode dialog when the page resumes. */
private var QuizHomeActivity.createActivityEvent: Boolean
    get() = returnToLearningModes
    set(value) { returnToLearningModes = value }

private fun QuizHomeActivity.Companion.openScreen(activity: QuizHomeActivity, clazz: Class<*>) = launchActivity(activity, clazz)
