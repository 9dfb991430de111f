/*
 * Syncs feedback replies for one account thread. It loads the thread and a cached snapshot, shows
 * the cached replies or a loading status, pages in new replies, then marks unread items read.
 * Between steps it checks controller.isActive(thread), so a sync that has been replaced stops
 * without touching the screen. Cancellation is rethrown, a required parent login shows the login
 * prompt, and any other failure ends with failure text and a retry button.
 */
package app.lorrevel.ui2

import cn.zilvbaoapp.android.R

import d1.ActionCallable
import monitor.BackgroundTaskLambda
import monitor.ScreenActionJob

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withContext

class FeedbackRepliesSyncer(
    private val controller: FeedbackRepliesController
) {
    suspend fun run() {
        val activity = controller.activity
        val loadingContainer = controller.bodyLayout
        try {
            var apply = z1.y.s(g2.d_2.c, ScreenActionJob(controller, null, 3)) as Pair<*, *>
            val thread = apply.first as AccountReplyStore
            val snapshot = apply.second as ReplySnapshot
            if (!controller.isActive(thread)) {
                return
            }
            // Replies from a different, earlier thread are cleared so they don't mix with this
            // thread's replies.
            if (controller.activeRequest != thread) {
                controller.clearReplies()
            }
            controller.activeRequest = thread
            if (snapshot.hasHistory) {
                controller.updateItems(snapshot.replies as List<FeedbackReplySummary>)
            } else {
                controller.setStatus(R.string.feedback_replies_loading)
            }
            // Each round returns a pair whose replies are shown, and a true first element asks for
            // another round. For example, results of true and then false show replies twice and
            // then leave the loop.
            var entry = withContext(g2.d_2.c) { BackgroundTaskLambda(11, thread, controller)(this) } as Pair<*, *>
            while (true) {
                if (!controller.isActive(thread)) {
                    return
                }
                controller.updateItems((entry.second as ReplySnapshot).replies as List<FeedbackReplySummary>)
                if (!(entry.first as Boolean)) {
                    break
                }
                entry = withContext(g2.d_2.c) { BackgroundTaskLambda(11, thread, controller)(this) } as Pair<*, *>
            }
            // If the thread stops being active, the loop breaks after MarkReadJob has run for that
            // value but before the screen marks it read.
            for (value in z1.y.s(g2.d_2.c, FlowExistsCheck(thread, null, 0)) as List<String>) {
                z1.y.s(g2.d_2.c, MarkReadJob(controller, thread, value, null, 0))
                if (!controller.isActive(thread)) {
                    break
                }
                controller.markRead(value)
            }
            return
        } catch (cause: CancellationException) {
            throw cause
        } catch (exception: ParentLoginRequiredException) {
            controller.showLoginRequired()
            return
        } catch (exception: Exception) {
            // Any other failure falls through to the retry prompt below
        }
        // activeRequest is still null when the failure came before it was set, and then the
        // activity checks are skipped.
        val activeRequest = controller.activeRequest
        if (activeRequest != null && !controller.isActive(activeRequest)) {
            return
        }
        val hasHistory = z1.y.s(g2.d_2.c, FlowExistsCheck(activeRequest, null, 1)) as Boolean
        if (activeRequest != null && !controller.isActive(activeRequest)) {
            return
        }
        // When earlier replies are on screen, the warning is added below them. Otherwise the
        // status line is replaced by the failure text.
        if (hasHistory) {
            val message = activity.getString(R.string.feedback_replies_sync_failed)
            activity.addBodyText(loadingContainer, message, 13, ColorPalette.warning)
        } else {
            controller.setStatus(R.string.feedback_replies_failed)
        }
        val label = activity.getString(R.string.feedback_replies_retry)
        GateActivityBase.addButton(activity, loadingContainer, label, false, null, null, ActionCallable(8, controller) as () -> Unit, 60)
    }
}
