package app.lorrevel.ui2

import android.app.job.JobParameters
import android.graphics.Bitmap
import android.net.Uri
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.RemoteBankJob
import cn.zilvbaoapp.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * The coroutine bodies the screens launch, picked by kind: 4 loads one picker thumbnail, 5 fills
 * the picker grid, 8 opens a feedback reply, 12 runs the family sync for RemoteBankJob.
 */
class BackgroundTaskLambda(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    private val kind: Int,
) : (CoroutineScope, Continuation<Unit>) -> Any? {

    constructor(first: Any?, second: Any?, completion: Continuation<*>?, kind: Int) :
        this(first, second, null, completion, kind)

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? =
        (suspend { run(scope) }).startCoroutineUninterceptedOrReturn(continuation)

    suspend fun run() = withContext(Dispatchers.Main.immediate) { run(this) }

    @Suppress("UNCHECKED_CAST")
    private suspend fun run(scope: CoroutineScope) {
        when (kind) {
            4 -> {
                val imageView = first as ImageView
                val uri = second as Uri
                val dialog = third as ImagePickerDialog
                val bitmap = runCatching {
                    withContext(Dispatchers.IO) {
                        (SuspendTask(dialog, uri, null, 5) as suspend CoroutineScope.() -> Any?).invoke(this)
                    } as Bitmap?
                }.getOrNull()
                // A recycled cell may already show another uri; only the cell still bound to this
                // one gets the picture.
                if (imageView.tag == uri && bitmap != null) imageView.setImageBitmap(bitmap)
            }
            5 -> {
                val hint = first as TextView
                val grid = second as GridView
                val dialog = third as ImagePickerDialog
                val uris = withContext(Dispatchers.IO) {
                    monitor.BackgroundTaskLambda(5, null, dialog).invoke(this)
                } as ArrayList<Uri>
                if (uris.isEmpty()) hint.text = "没有可选择的 JPG 或 PNG 图片"
                grid.adapter = ImageGridAdapter(uris, dialog)
                grid.onItemClickListener = UriItemClickListener(uris, dialog)
            }
            8 -> {
                val controller = first as FeedbackRepliesController
                val item = second as FeedbackReplyView
                val store = third as AccountReplyStore
                try {
                    val loaded = withContext(Dispatchers.IO) {
                        (SuspendTask(store, item, controller, null, 6) as suspend CoroutineScope.() -> Any?).invoke(this)
                    } as Pair<List<*>, Boolean>
                    if (!controller.isActive(store) || controller.selectedItem !== item) return
                    item.renderParts(loaded.first)
                    if (!loaded.second) {
                        // An unread reply is queued, reported read, then shown as read.
                        withContext(Dispatchers.IO) {
                            monitor.BackgroundTaskLambda(12, store, item.messageId).invoke(this)
                            (MarkReadJob(controller, store, item.messageId, null, 0) as suspend CoroutineScope.() -> Any?).invoke(this)
                        }
                    }
                    if (controller.isActive(store)) controller.markRead(item.messageId)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: ParentLoginRequiredException) {
                    controller.showLoginRequired()
                } catch (e: Exception) {
                    if (controller.selectedItem === item) {
                        item.bodyLayout.removeAllViews()
                        controller.activity.addBodyText(item.bodyLayout, controller.activity.getString(R.string.feedback_replies_failed), 13, ColorPalette.slate500)
                    }
                }
            }
            else -> {
                val job = first as RemoteBankJob
                val params = second as JobParameters
                try {
                    (job.applicationContext as MainApplication).preferencesProvider.value.runSync()
                } finally {
                    // Finished either way (a label monitor.BackgroundTaskLambda does not list);
                    // JobScheduler runs the periodic job again.
                    monitor.BackgroundTaskLambda(-1, job, params).invoke(scope)
                }
            }
        }
    }
}
