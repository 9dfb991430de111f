package app.lorrevel.ui2

import android.widget.Button
import app.velbetra.android.lorrevel.FeedbackActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Sends one feedback message through the family server (monitor.BackgroundTaskLambda kind 10).
 * Success clears the message and the request id; a failure keeps both, so a retry is recognised
 * as the same feedback.
 */
suspend fun FeedbackActivity.sendFeedback(client: ParentAccountManager, payload: JSONObject, button: Button) {
    try {
        withContext(Dispatchers.IO) { monitor.BackgroundTaskLambda(10, client, payload).invoke(this) }
        requestId = null
        messageInput.setText("")
        reasonSpinner.setSelection(0)
        showMessage("已发送，感谢您的反馈")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        showMessage(e.message ?: "发送失败，请稍后重试")
    } finally {
        submitting = false
        FeedbackActivity.refreshSubmitState(button, this)
    }
}
