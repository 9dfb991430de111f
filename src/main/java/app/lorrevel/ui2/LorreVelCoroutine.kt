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
    0 -> {
        val controller = self.childModeController()
        val timeRange = gate.element.timeRange
        // The state read, the checks and the write happen under one lock on the controller.
        synchronized(controller) {
            val state = controller.stateStore.read()
            if (state != null && state.timerPending) {
                // When control is not confirmed, this throws before anything changes, and
                // timerPending stays true.
                if (!state.launcherConfirmed || controller.lastError.length != 0 || !controller.isLauncherActive()) {
                    throw IllegalStateException("桌面管控尚未确认，未开启答题计时")
                }
                controller.enableControl()
                val store = QuizStore.getInstance(controller.context)
                // Does not restart a timer that is already running.
                if (!store.isTimerActive()) {
                    store.update(TimerStartUpdate(true, store, timeRange.end, timeRange.start, false))
                }
                // timerPending is cleared only after control is enabled and the timer is running.
                controller.stateStore.write(state.copy(timerPending = false))
                val callback = controller.usageCallback
                if (callback != null) {
                    val application = controller.context.applicationContext as MainApplication
                    application.usageMonitor.value.unregister(callback)
                }
                controller.usageCallback = null
            }
        }
        // Runs whether or not a timer was pending.
        val gateState = QuizStore.loadGateState(self)
        self.childModeController().applyGate(gateState)
        gateState
    }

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
    fun getInstance(context: Context): LorreVel = LorreVel.helper.getGateStore(context)

    fun loadGateState(context: Context): GateState = LorreVelHelper.sharedInstance.buildStatus(context)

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

/** Quiz statistics helpers; the id sets are GateHelpers' string sets. buildSummary has no home yet. */
private object QuizStats {
    fun readIdSet(field: String, state: JSONObject): Set<String> = readStringSet(field, state)
}
