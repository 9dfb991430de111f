package monitor

import android.view.View
import android.widget.TextView
import androidx.lifecycle.o0_2
import androidx.lifecycle.withResumed
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.AppSelectionActivity
import app.velbetra.android.lorrevel.ChildHomeActivity
import app.velbetra.android.lorrevel.PermissionSetupActivity
import app.velbetra.android.lorrevel.QuizActivity
import app.velbetra.android.service.MonitorService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import app.lorrevel.ui2.ManagedApplication as AppEntry
import ui.Entry
import ui.EntryController
import app.lorrevel.ui2.FeedbackRepliesController
import app.lorrevel.ui2.AccountReplyStore
import android.widget.LinearLayout
import app.lorrevel.ui2.ParentAccountManager
import app.lorrevel.ui2.UsageTracker
import ui.ServiceState

/// Coroutine bodies launched by the service and the screens; [index] selects the body,
/// [parent] and [label] are the objects it works on.
internal class CoroutineTask(private val index: Int, private val parent: Any?, private val label: Any? = null) : suspend (CoroutineScope) -> Unit {
    /** The Java callers' order: the object worked on, the second object, then the kind. */
    constructor(parent: Any?, label: Any?, index: Int) : this(index, parent, label)

    /** The Kotlin callers' order: the second object first; the third argument is unused. */
    constructor(label: Any?, parent: Any?, unused: Any?, index: Int) : this(index, parent, label)

    /**
     * As a launch block: runs the body and drops its result (a Unit block, so that Java callers
     * can hand it to launch); only kind 6 has a result, which [run] returns.
     */
    override suspend fun invoke(p1: CoroutineScope) {
        run(p1)
    }

    suspend fun run(scope: CoroutineScope): Any? {
        when (index) {
            0 -> {
                val service = parent as MonitorService
                // Repeats every 3 s until the scope is cancelled, which delay then reports.
                while (scope.isActive) {
                    val app = service.applicationContext as MainApplication
                    app.repository().refresh()
                    ServiceState.get(service).update()
                    service.checkForegroundApp()
                    delay(3000L)
                }
            }
            1 -> {
                val block = parent as suspend (CoroutineScope) -> Any?
                block(scope)
            }
            2 -> {
                val activity = parent as AppSelectionActivity
                val result = runCatching {
                    withContext(Dispatchers.IO) { activity.loadInstalledApps() }
                }
                result.onSuccess { apps ->
                    activity.installedApps = apps.filter { it.lockReason == null }.map { it.packageName }.toSet()
                    // Packages already chosen but not reported as installed still get an entry
                    val chosen = activity.initial.monitored + activity.initial.free + activity.draft.monitored +
                        activity.draft.free - activity.installedApps
                    // distinctBy keeps the first entry per package, so a loaded app wins over the
                    // placeholder AppEntry(it, it) built for a chosen package.
                    activity.appEntries = (apps + chosen.map { AppEntry(it, it) }).distinctBy { it.packageName }
                    val hasApps = activity.installedApps.isNotEmpty() || activity.appEntries.isNotEmpty()
                    activity.controlActive = hasApps
                    if (!hasApps) {
                        activity.status.text = "暂无应用，请检查读取应用列表权限"
                    }
                    activity.updateViews()
                }
                // runCatching also catches cancellation, so it is rethrown here to keep the
                // coroutine cancellable rather than showing an error.
                result.onFailure { thrown ->
                    if (thrown is CancellationException) throw thrown
                    activity.status.text = "读取失败，请返回重试"
                }
            }
            3 -> {
                val activity = label as ChildHomeActivity
                val channel = parent as SendChannel<Any?>
                // Forwards every session state into the channel
                activity.viewModel.childSession.collect { state ->
                    channel.send(state)
                }
            }
            4 -> {
                val activity = parent as ChildHomeActivity
                val quiz = runCatching {
                    withContext(Dispatchers.IO) { activity.loadPendingQuiz() }
                }.getOrNull()
                // A failed load gives null and is ignored. The quiz opens only if the screen still
                // has focus after the load.
                if (quiz != null && activity.hasWindowFocus()) QuizActivity.launch(activity, quiz, false)
            }
            5 -> {
                val screen = parent as FeedbackRepliesController
                if (screen.active && screen.account.isSignedIn()) {
                    // Let a load that is still running finish first
                    val previous = screen.loadJob?.takeIf { it.isActive }
                    if (previous != null) previous.join()
                    val hasReplies = withContext(Dispatchers.IO) {
                        screen.replyStore.hasReplies()
                    }
                    // Re-checked after the join and the IO call, since the screen may have become
                    // inactive meanwhile. It reloads when no earlier load was running, when rows
                    // are already shown, or when the store reports replies.
                    if (screen.active && (previous == null || screen.replyList.childCount > 0 || hasReplies)) {
                        screen.reload()
                    }
                }
            }
            6 -> {
                val controller = label as EntryController
                val entry = parent as Entry
                val repository = controller.repository
                // NonCancellable lets the save finish even if the caller is cancelled, and only
                // this body returns the save result instead of Unit.
                return withContext(Dispatchers.IO + NonCancellable) {
                    repository.save(entry, true)
                }
            }
            7 -> {
                val session = parent as UsageTracker
                for (action in session.executor as kotlinx.coroutines.channels.ReceiveChannel<() -> Any?>) {
                    // A failing action is logged by class name and the remaining actions still
                    // run.
                    try {
                        action()
                    } catch (thrown: Throwable) {
                        o0_2.c(arrayOf<Any?>(thrown.javaClass.simpleName))
                    }
                }
            }
            8 -> {
                val activity = parent as PermissionSetupActivity
                while (scope.isActive) {
                    // Waits first, so the first refresh comes 2 s after start.
                    delay(2000L)
                    val job = activity.checkJob
                    // Skips the poll while a check is still running, a result is awaited, a mode
                    // is being applied or the screen is leaving, so refreshes never overlap.
                    if ((job == null || !job.isActive) && !activity.awaitingResult && !activity.applyingMode && !activity.leaving) {
                        activity.refreshStatus(true)
                    }
                }
            }
            9 -> {
                val activity = label as PermissionSetupActivity
                try {
                    withContext(Dispatchers.IO) { activity.requestPermissionsFlow(parent as String) }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (failed: Exception) {
                    activity.showError("暂时无法设置学习模式，请重试")
                } finally {
                    // Runs on success, failure and cancellation, so applyingMode never stays set.
                    // The status is only refreshed while in the foreground.
                    activity.applyingMode = false
                    if (activity.foreground) activity.refreshStatus(false)
                }
            }
            10 -> {
                val runner = label as QuizActivity
                // Suspends until the lifecycle is at least RESUMED before running the block.
                runner.lifecycle.withResumed {
                    (parent as () -> Any?)()
                }
            }
            else -> {
                val view = label as TextView
                val manager = parent as ParentAccountManager
                withContext(Dispatchers.IO) { manager.refresh() }
                view.visibility = if (manager.isSignedIn() && manager.enabled) View.VISIBLE else View.GONE
            }
        }
        return Unit
    }
}

/*
 * The names the bodies above use, handed on to the members that do the work.
 */

/** Kind 5: the replies screen is started, which is while its network callback is registered. */
private val FeedbackRepliesController.active: Boolean get() = observing

/** The parent account whose feedback replies the screen shows. */
private val FeedbackRepliesController.account: ParentAccountManager get() = accountManager

/** Signed in: a parent session is stored (the check FeedbackRepliesController.refresh makes). */
private fun ParentAccountManager.isSignedIn(): Boolean = hasStoredSession()

/** The reply store of the signed-in account, once a load has opened it. */
private val FeedbackRepliesController.replyStore: AccountReplyStore? get() = activeRequest

/** Whether the store holds replies: loaded from the server once, or replies cached. */
private fun AccountReplyStore?.hasReplies(): Boolean = this != null && (loaded || replies.isNotEmpty())

/** The rows of the replies shown. */
private val FeedbackRepliesController.replyList: LinearLayout get() = listLayout

private fun FeedbackRepliesController.reload() = refresh()

/*
 * Kind 2 (installed apps loaded for the managed-app screen), handed on to AppSelectionActivity:
 * the screen's draft and initial selections are draftState/initialState, its app rows are
 * installedApps, and a ManagedApplication's lock reason is its reason.
 */

private val AppSelectionActivity.initial: app.lorrevel.ui2.AppManagementSelection get() = initialState

private val AppSelectionActivity.draft: app.lorrevel.ui2.AppManagementSelection get() = draftState

private var AppSelectionActivity.appEntries: List<AppEntry>
    get() = installedApps
    set(value) { installedApps = value }

private val AppEntry.lockReason: String? get() = reason

private suspend fun AppSelectionActivity.loadInstalledApps(): List<AppEntry> = common.loadInstalledApps(this)
