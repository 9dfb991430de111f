package app.lorrevel.ui2

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.ChildHomeActivity
import kotlin.jvm.internal.Ref
import android.content.Context
import java.time.LocalDate
import org.json.JSONObject

/**
 * Work of the child home's gate coroutines. Mode 0 starts the quiz timer once the launcher control is
 * confirmed and reloads the gate state; any other mode builds the quiz summary for the current gate.
 */
fun lorreVelCoroutine(self: ChildHomeActivity, gate: Ref.ObjectRef<GateState>, mode: Int): Any? = when (mode) {

    else -> {
        val store = self.getSessionState()
        val gateState = gate.element
        synchronized(store) {
            val today = store.today()
            // Rolls over before reading, so the counts reflect today's state.
            store.rollOver(today)
            val questions = store.state.getJSONArray("questions")
            val correctIds = QuizStats.readIdSet("correctQuestionIds", store.state)
            val answered = QuizStore.answeredMap(store.state)
            val timed = QuizStore.isTimedMode(store.state)
            val exhaustedIds: Set<String> =
                if (timed) QuizStats.readIdSet("timedExhaustedIds", store.state) else emptySet()
            // Questions from another day are not counted. All counts and the total stay 0.
            val isToday = store.today() == store.questionsDate()
            var finished = 0
            var remaining = 0
            var answerable = 0
            var flagged = 0
            if (isToday) {
                for (index in 0 until questions.length()) {
                    val id = questions.getJSONObject(index).getString("id")
                    // Questions that are already answered are left out of every count.
                    if (answered.has(id)) continue
                    if (id in correctIds || id in exhaustedIds || QuizStore.isRetired(id, store.state)) {
                        finished++
                    } else if (!QuizStore.isFailed(id, store.state)) {
                        remaining++
                        if (id !in exhaustedIds) answerable++
                    } else {
                        flagged++
                        // In timed mode a failed question counts as finished too.
                        if (timed) finished++
                    }
                }
                // A pending review item adds one answerable question, even though it is not in the
                // list.
                if (store.state.optJSONObject("pending")?.optString("source") == "review") answerable++
            }
            // The quota is the timed quota in timed mode and the daily quota otherwise.
            QuizStats.buildSummary(
                gateState, store.gateSettings(), store.quickMode(), store.isTimerActive(),
                store.pendingReviews().isNotEmpty(), store.wrongQuestions().isNotEmpty(), finished, remaining,
                if (timed) store.timedQuota() else store.dailyQuota(), answerable,
                store.state.optInt("answerRewardStreak"), store.state.optLong("unlockSerial"),
                if (isToday) questions.length() else 0, flagged
            )
        }
    }
}

/** The callers' quiz store is the gate store, LorreVel, and its static helpers. */
private object QuizStore {
    fun answeredMap(state: JSONObject): JSONObject = LorreVel.autoReviewLinksOf(state)

    fun isTimedMode(state: JSONObject): Boolean = LorreVel.isCompletionAllowed(state)

    fun isRetired(id: String, state: JSONObject): Boolean = LorreVel.isReanswerLimitReached(id, state)

    fun isFailed(id: String, state: JSONObject): Boolean = LorreVel.isBankRetryExhausted(id, state)
}

/** Today as the gate store counts it (a clock behind the bank day keeps the bank day). */
private fun LorreVel.today(): LocalDate = getCurrentDate()

/** Rolls the bank and the quota over to today; refreshDay reads today itself. */
private fun LorreVel.rollOver(today: LocalDate) = refreshDay()

/** The day the questions list belongs to. */
private fun LorreVel.questionsDate(): LocalDate = getActiveBankDay()

private fun LorreVel.gateSettings(): GateSettings = currentSettings()

/** Quiz statistics helpers; the id sets are GateHelpers' string sets. */
private object QuizStats {
    fun readIdSet(field: String, state: JSONObject): Set<String> = readStringSet(field, state)

    fun buildSummary(
        gate: GateState, settings: GateSettings, quickMode: String, timerActive: Boolean,
        hasPendingReviews: Boolean, hasWrongQuestions: Boolean, finished: Int, remaining: Int,
        quota: Int, answerable: Int, rewardStreak: Int, unlockSerial: Long, total: Int, flagged: Int,
    ) = QuizSummary(
        gate, settings, quickMode, timerActive, hasPendingReviews, hasWrongQuestions, finished, remaining,
        quota, answerable, rewardStreak, unlockSerial, total, flagged,
    )
}

/** Today's quiz for the child home: the gate, the settings and the counts of today's questions. */
data class QuizSummary(
    val gate: GateState,
    val settings: GateSettings,
    val quickMode: String,
    val timerActive: Boolean,
    val hasPendingReviews: Boolean,
    val hasWrongQuestions: Boolean,
    val finished: Int,
    val remaining: Int,
    val quota: Int,
    val answerable: Int,
    val rewardStreak: Int,
    val unlockSerial: Long,
    val total: Int,
    val flagged: Int,
)

/** The quick mode, a missing one counting as manual (as isCompletionAllowed reads it). */
private fun LorreVel.quickMode(): String = getQuickModeOrManual()

/** The quiz timing runs while the gate is enabled (the "停止计时" step of control-off disables it). */
private fun LorreVel.isTimerActive(): Boolean = isEnabled()

/** The review copies waiting in the review queue. */
private fun LorreVel.pendingReviews(): Set<String> = readStringSet("reviewQueue", state)

/** Today's wrongly answered questions. */
private fun LorreVel.wrongQuestions(): Set<String> = readStringSet("wrongQuestionIds", state)

/** In timed (completion) mode the quota is the round's target, merged quizzes included. */
private fun LorreVel.timedQuota(): Int = getRoundTarget()

/** Otherwise it is the configured number of questions a round. */
private fun LorreVel.dailyQuota(): Int = currentSettings().roundSize
