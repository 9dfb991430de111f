/*
 * Runs the step that closes a quiz after a check on the IO dispatcher. It then finishes the task
 * or shows the penalty dialog, but only while the activity still holds the same intent and is not
 * finishing. penaltyShown is reset whatever happens.
 */
package app.lorrevel.ui2

import android.content.Intent
import androidx.lifecycle.o0_2
import app.velbetra.android.lorrevel.QuizActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun QuizCloseCoroutine(activity: QuizActivity, intent: Intent, clearTaskOnSuccess: Boolean, quizQuestionRepository: RoundChoice) {
        try {
            val requested = withContext(Dispatchers.IO) { LorreVelHelper.sharedInstance.applyIfExpected(activity, quizQuestionRepository, clearTaskOnSuccess) }
            if ((requested as Boolean) && activity.intent == intent && !activity.isFinishing) {
                if (clearTaskOnSuccess) {
                    QuizActivity.checkTimedReturn(activity, intent)
                    // checkTimedReturn runs first, so the intent and finishing state are checked
                    // again before finishAndRemoveTask.
                    if (activity.intent == intent && !activity.isFinishing) {
                        activity.finishAndRemoveTask()
                    }
                } else {
                    activity.showPenaltyDialog(null)
                }
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so it still reaches the caller and does not show the retry
            // message.
            throw ce
        } catch (e: Exception) {
            o0_2.n()
            activity.showMessage("暂时无法更新答题任务，请重试")
        } finally {
            activity.penaltyShown = false
        }
}
