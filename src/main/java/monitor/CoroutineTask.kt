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
import app.lorrevel.ui2.FeedbackRepliesController
import app.lorrevel.ui2.AccountReplyStore
import android.widget.LinearLayout
import app.lorrevel.ui2.ParentAccountManager
import app.lorrevel.ui2.UsageTracker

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
            1 -> {
                val block = parent as suspend (CoroutineScope) -> Any?
                block(scope)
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
            10 -> {
                val runner = label as QuizActivity
                // Suspends until the lifecycle is at least RESUMED before running the block.
                runner.lifecycle.withResumed {
                    (parent as () -> Any?)()
                }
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
