/*
 * Runs a tutor answer request as a coroutine body: AnswerFetch runs on the IO dispatcher, and the
 * outcome is then applied back on the calling scope. The Ref holders (finished, tickerStarted,
 * hintView, replyText), the buffer and the ticker are shared with the fetch and the typing ticker,
 * so each side sees the other's progress. A failure removes the pending UI and puts back the
 * question text and image. A refusal shows a dialog, and a success stores the reply and starts the
 * ticker once.
 */
package app.lorrevel.ui2

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Handler
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.Context
import app.lorrevel.ui2.AiTutorPanel as AnswerPanel
import app.lorrevel.ui2.AiSnapshot as AnswerRequest
import app.lorrevel.ui2.AiStreamPrinter as TypingTicker

/** Fetches an answer off the main thread and applies the outcome to the panel. */
class AnswerCoroutine(
    val panel: AnswerPanel,
    val request: AnswerRequest,
    val finished: Ref.BooleanRef,
    val imagePath: String?,
    val question: String,
    val handler: Handler,
    val pendingId: String,
    val buffer: StringBuilder,
    val ticker: TypingTicker,
    val loadingView: LinearLayout,
    val replyView: TextView,
    val hintView: Ref.ObjectRef<TextView?>,
    val tickerStarted: Ref.BooleanRef,
    val allowStreaming: Boolean,
    val originalInput: String,
    val image: Bitmap?,
    val replyText: Ref.ObjectRef<String>
) : suspend (CoroutineScope) -> Unit {

    /**
     * The fetch and this method both receive finished. Setting it first on any end path makes
     * later passes skip all UI work.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val activity = panel.activity
        // withContext moves only the fetch to IO; the code after it resumes on the scope's own
        // dispatcher, where views may be changed.
        val outcome = withContext(
            Dispatchers.IO,
            AnswerFetch(
                panel, imagePath, request, question, handler, pendingId, finished, buffer, ticker,
                loadingView, replyView, hintView, tickerStarted, allowStreaming
            )
        )
        // Only touch the UI if this is still the panel's current request.
        if (panel.requests.isCurrent(request) && panel.isAttached() && !finished.element) {
            val error = outcome.exceptionOrNull()
            if (error != null) {
                finished.element = true
                // The ticker callback, the pending entry, the loading row and any hint bubble are
                // removed, so nothing is left animating after the error.
                handler.removeCallbacks(ticker)
                panel.clearPending(pendingId)
                panel.messages.removeView(loadingView)
                val hint = hintView.element
                if (hint != null) {
                    panel.removeBubble(hint)
                }
                // The error text comes from describeError with grading false.
                panel.showNotice("\u63d0\u793a", describeError(activity, error, false), false)
                val text: CharSequence? = panel.input.text
                // The original question is put back only when the input is empty, so text typed
                // since then is kept.
                if (text == null || text.length == 0) {
                    panel.input.setText(originalInput)
                }
                // The picture is restored only when no new attachment has been chosen.
                if (imagePath != null && panel.attachment == null) {
                    panel.restoreImage(imagePath, image)
                }
            }
            if (outcome.isSuccess) {
                val (allowed, sensitive, reply) = outcome.getOrThrow()
                // A disallowed answer removes the reply bubble and shows a dialog instead. Its
                // message depends on the sensitive flag, and the method returns without storing a
                // reply.
                if (!allowed) {
                    finished.element = true
                    handler.removeCallbacks(ticker)
                    panel.clearPending(pendingId)
                    panel.messages.removeView(loadingView)
                    panel.removeBubble(replyView)
                    val message = if (sensitive)
                        "\u542c\u8d77\u6765\u4f60\u53ef\u80fd\u9047\u5230\u4e86\u96be\u8fc7\u7684\u4e8b\uff0c\u8bf7\u5c3d\u5feb\u544a\u8bc9\u4fe1\u4efb\u7684\u5bb6\u957f\u6216\u8001\u5e08\uff0c\u8ba9\u4ed6\u4eec\u966a\u4f34\u4f60\u3002"
                    else
                        "\u8fd9\u4e2a\u95ee\u9898\u6682\u65f6\u4e0d\u80fd\u56de\u7b54\uff0c\u6362\u4e2a\u95ee\u9898\u8bd5\u8bd5\u5427\u3002"
                    val dialog = AlertDialog.Builder(activity).setTitle("\u63d0\u793a").setMessage(message)
                        .setPositiveButton("\u77e5\u9053\u4e86", null).show()
                    // Registering the dialog with the activity through trackDialog.
                    activity.trackDialog(dialog)
                    return
                }
                // The full reply is handed to the ticker through replyText. The ticker is posted
                // only if nothing has set tickerStarted yet, and the fetch also receives that
                // flag.
                replyText.element = reply
                if (!tickerStarted.element) {
                    tickerStarted.element = true
                    handler.post(ticker)
                }
            }
        }
    }
}

/*
 * The names this file uses, handed on to the tutor sheet (AiTutorPanel) and its request task.
 */

private val AnswerPanel.activity: GateActivityBase get() = host

/** The tutor sessions; a request is current while its session is still the cached one. */
private val AnswerPanel.requests: TutorRepository get() = history

private fun TutorRepository.isCurrent(request: AnswerRequest): Boolean = isCached(request)

private fun AnswerPanel.isAttached(): Boolean = isPanelShowing()

private fun AnswerPanel.clearPending(requestId: String) = finishRequest(requestId)

/** A message bubble from [sender] in the conversation list. */
private fun AnswerPanel.showNotice(sender: String, text: String, isChild: Boolean) = addBubble(sender, text, isChild)

/** Puts the picture of a failed request back as the attachment of the next one. */
private fun AnswerPanel.restoreImage(imagePath: String, image: Bitmap?) = attachEditedImage(imagePath)

/**
 * Error text for the tutor path, passed on to aiErrorMessage.
 */
private fun describeError(context: Context, error: Throwable, grading: Boolean): String = aiErrorMessage(context, error, grading)

/** One tutor request (SubmitQuestionContinuation: review, streamed reply, saved turn) as a Result. */
@Suppress("UNCHECKED_CAST", "FunctionName")
private fun AnswerFetch(
    panel: AnswerPanel, imagePath: String?, request: AnswerRequest, question: String, handler: Handler,
    pendingId: String, finished: Ref.BooleanRef, buffer: StringBuilder, ticker: TypingTicker,
    loadingView: LinearLayout, replyView: TextView, hintView: Ref.ObjectRef<TextView?>,
    tickerStarted: Ref.BooleanRef, allowStreaming: Boolean,
): suspend CoroutineScope.() -> Result<Triple<Boolean, Boolean, String>> {
    // The continuation gets the same views and shared refs as the coroutine, plus a trailing null,
    // and is used as a suspend lambda returning Any?.
    val fetch = SubmitQuestionContinuation(
        panel, imagePath, request, question, handler, pendingId, finished, buffer, ticker,
        loadingView, replyView, hintView, tickerStarted, allowStreaming, null,
    ) as suspend CoroutineScope.() -> Any?
    return {
        val value = (fetch.invoke(this) as c1.e_2<*>).a
        // A non-null throwable found for the value becomes Result.failure. Otherwise the value is
        // cast to the (allowed, sensitive, reply) triple that invoke destructures.
        c1.e_2.a(value)?.let { Result.failure(it) } ?: Result.success(value as Triple<Boolean, Boolean, String>)
    }
}
