/*
 * Runs an app update install inside a coroutine and fans out batch fetches.
 * UpdateDownloadCoroutine starts runInstall as a suspend lambda on the continuation it is invoked
 * with. runInstall turns installUpdate's byte progress into a dialog percentage and maps failures
 * to messages for onError. fetchAllConcurrently starts one async fetch per id in the receiving
 * scope and returns the results in ids order.
 */
package app.lorrevel.ui2

import android.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** 执行更新安装；失败时按网络状态和异常给出提示，结束后总是关闭对话框。 */
internal suspend fun UpdateManager.runInstall(
    release: AppRelease,
    onError: (String) -> Unit,
    activity: GateActivityBase,
    dialog: AlertDialog,
    bar: ProgressBar,
    view: TextView,
) {
    try {
        // Progress is done*100/total, so 512 of 2048 gives 25. A total of 0 or less reports 0
        // instead of dividing by zero.
        installUpdate(
            release,
            { done, total -> MultiModeCallback(bar, dialog, view, 1).invoke(if (total > 0) (done * 100 / total).toInt() else 0) },
            GateTask(4, activity, dialog) as () -> Boolean,
            installUpdateCoroutine(activity),
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine cancels instead of reporting an error, while
        // the finally block still dismisses the dialog.
        throw e
    } catch (e: Exception) {
        onError(
            when {
                !NetworkMonitor.get(activity).isOnline() ->
                    "网络已断开，联网后可继续下载"
                // Being offline takes priority over the exception type. "Check failed." is
                // Kotlin's default check() message, so such failures get the generic text, while
                // other IllegalStateException messages are shown as they are.
                e is IllegalStateException && e.message != "Check failed." ->
                    e.message ?: "更新未完成，请稍后重试"
                else -> "更新未完成，请稍后重试"
            }
        )
    } finally {
        dialog.dismiss()
    }
}

/** 为每个编号并发发起一次请求，并等待全部完成。 */
internal suspend fun CoroutineScope.fetchAllConcurrently(
    ids: List<Int>,
    client: BatchRequestClient,
    items: List<*>,
    request: JSONObject,
    requestContext: RequestContext,
    key: String,
): List<Any?> =
    ids.map { id ->
        async {
            client.fetch(items, id, request, requestContext, key)
        }
    }.awaitAll()

/** The download-and-install job UpdateInstallClickListener launches: runs [runInstall] with the dialog's views. */
class UpdateDownloadCoroutine(
    private val updater: UpdateManager,
    private val release: AppRelease,
    private val reporter: (String) -> Any?,
    private val activity: GateActivityBase,
    private val dialog: AlertDialog,
    private val bar: ProgressBar,
    private val view: TextView,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : (CoroutineScope, Continuation<Unit>) -> Any? {
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
        (suspend { updater.runInstall(release, { reporter(it) }, activity, dialog, bar, view) })
            .startCoroutineUninterceptedOrReturn(continuation)
}

/** A client that fetches one item of a batch request. */
interface BatchRequestClient {
    suspend fun fetch(items: List<*>, id: Int, request: JSONObject, requestContext: RequestContext, key: String): Any?
}

/** The shared context of a batch request. */
interface RequestContext
