/*
 * Bundles many small callbacks into one function object: the integer kind picks a branch, first
 * and second hold the two captured values, and invoke's argument arrives as p1. Each branch casts
 * first, second and p1 to the types its kind expects, then updates quiz or parent-rule screens,
 * edits quiz store JSON, uploads bytes over HTTP, calls the account API or records a failed job.
 * The creator must pair each kind with matching captured values, because a mismatch only shows up
 * as a ClassCastException when invoke runs. The private extensions at the end adapt the names that
 * kinds 9, 14, 16, 17 and 21 call.
 */
package app.quiz.tasks

import android.app.Dialog
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.o0_2
import app.valranix.ValraNixManager
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.LocalBankActivity
import app.velbetra.android.lorrevel.ParentRulesActivity
import app.lorrevel.ui2.TimeWindow
import app.velbetra.android.lorrevel.QuizActivity
import app.velbetra.android.lorrevel.QuizHomeActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.time.LocalDate
import java.time.ZoneId
import java.util.ArrayList
import java.util.LinkedHashSet
import app.lorrevel.ui2.ChildModeController
import app.lorrevel.ui2.AccountIdentity
import app.lorrevel.ui2.AccountMatcher
import app.lorrevel.ui2.AccountSession
import app.lorrevel.ui2.AdminServer
import app.lorrevel.ui2.ChildProfile
import app.lorrevel.ui2.DownsampledBitmap
import app.lorrevel.ui2.newlySelectedPackages
import app.lorrevel.ui2.parseAppSelection
import app.lorrevel.ui2.parseStudentProfile
import app.lorrevel.ui2.LaunchCheckStore
import app.lorrevel.ui2.ManagedApplication
import app.lorrevel.ui2.ParentAccountManager
import app.lorrevel.ui2.QuizCloseCoroutine
import app.lorrevel.ui2.LorreVel
import app.lorrevel.ui2.LorreVelHelper
import app.lorrevel.ui2.LorreVelOverlay
import app.lorrevel.ui2.QuizQuestion
import app.lorrevel.ui2.RoundChoice
import app.lorrevel.ui2.ServiceRegistry
import app.lorrevel.ui2.StudyReportManager
import app.lorrevel.ui2.TutorRepository
import app.lorrevel.ui2.UnsupportedImageModelException
import app.lorrevel.ui2.UpdateManager
import app.lorrevel.ui2.UsageSnapshot
import app.lorrevel.ui2.AppRelease
import app.lorrevel.ui2.GateState
import kotlinx.coroutines.flow.StateFlow
import android.content.Context
import app.lorrevel.ui2.ControlManager
import app.lorrevel.ui2.QuotaCalculator

/**
 * Any kind outside 0..22 falls to the else branch, which records a failed job, so an out-of-range
 * kind fails only if first is not an Exception.
 */
class QuizTaskLambda(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) : (Any?) -> Any? {

    /**
     * Builds a kind 19 callback where b is the day becoming active and c3 is the previous day,
     * whose bank gets archived.
     */
    constructor(b: LocalDate, c3: LocalDate, store: LorreVel) : this(19, b, c3)

    /**
     * Builds a kind 10 callback that shares the time-window list through the ref with whoever
     * created it.
     */
    constructor(b: Ref.ObjectRef<List<TimeWindow>>, activity: ParentRulesActivity, c3: LinearLayout) : this(10, b, c3)

    /**
     * Each branch's last expression is the result; kinds 3, 5, 6, 7 and 18 hand back a call result
     * or a JSONObject, and the others end in Unit.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        // A null or non-Throwable p1 fails the cast before the pending task is removed from the
        // handler.
        0 -> {
            val b = first as HandlerDispatcher
            val c3 = second as DispatchTask
            p1 as Throwable
            b.handler.removeCallbacks(c3)
        }

        1 -> {
            val b = first as Dialog
            val c3 = second as (AccountIdentity) -> Unit
            val t1 = p1 as AccountIdentity
            // The dialog is dismissed before the selected identity goes to the callback, so the
            // callback may open another dialog.
            b.dismiss()
            c3(t1)
        }

        2 -> {
            val b = first as Ref.ObjectRef<String>
            val c3 = second as Ref.BooleanRef
            val event = p1 as JSONObject
            // Keeps the first non-empty model name seen across all streamed events.
            if (b.element.isEmpty()) b.element = event.optString("model")
            val delta = event.optJSONArray("choices")
                ?.optJSONObject(0)
                ?.optJSONObject("delta")
            // Reasoning shows either as streamed content or as counted reasoning tokens
            val hasReasoning = (delta?.opt("reasoning_content") as? String)
                ?.isNotBlank() == true ||
                event.optJSONObject("usage")
                    ?.optJSONObject("completion_tokens_details")
                    ?.optInt("reasoning_tokens", 0)
                    ?.let { it > 0 } == true
            // Latches the flag, so one event showing reasoning keeps it true for all later events.
            if (!c3.element) c3.element = hasReasoning
            Unit
        }

        // Runs a single review attempt that fills the prompt's scene and reply-fragment slots; the
        // validator wraps parseVerdict in runCatching, so a parse exception becomes a failed
        // Result rather than escaping.
        3 -> {
            val b = first as TutorRepository
            val c3 = second as String
            val s2 = p1 as String
            b.client.askWithAttempts(
                systemPrompt = b.client.loadPrompt(
                    "output-review",
                    mapOf(
                        "场景" to c3,
                        "回复片段" to s2,
                    ),
                ),
                history = emptyList(),
                attempts = 1,
                validator = { raw -> runCatching { b.parseVerdict(raw) }.map { it.valid } },
            )
        }

        4 -> {
            val contentType = first as String
            val bytes = second as ByteArray
            val c = p1 as HttpURLConnection
            c.setRequestProperty("Content-Type", contentType)
            // Fixed-length streaming sends the exact byte count up front instead of buffering the
            // body.
            c.setFixedLengthStreamingMode(bytes.size)
            c.doOutput = true
            c.outputStream.use { it.write(bytes) }
            // Reading responseCode sends the request; a 204 passes, while a 413 throws
            // IllegalStateException with the upload-failed message.
            val code = c.responseCode
            check(code in 200..299) { "配图上传失败，请重试" }
        }

        5 -> {
            val api = first as ParentAccountManager
            val profile = second as ChildProfile
            val current = p1 as AccountSession
            val payload = JSONObject().put(
                "profile",
                JSONObject()
                    .put("nickname", profile.nickname)
                    .also {
                        // These checks run inside also, before the payload is posted, so invalid
                        // input throws IllegalArgumentException and no request is made; the length
                        // is counted in UTF-16 chars, and a newline, being an ISO control char, is
                        // rejected.
                        require(
                            profile.nickname.length <= 10 &&
                                profile.nickname.none(Char::isISOControl),
                        ) { "昵称最多 10 个字，请使用单行文字" }
                        require(
                            profile.gender in ChildProfile.genders &&
                                profile.grade in ChildProfile.grades,
                        ) { "请选择有效的性别和年级" }
                    }
                    .put("gender", profile.gender)
                    .put("grade", profile.grade),
            )
            // The server's returned profile, not the local one, becomes the cached api.profile,
            // and that value is the result.
            val next = ParentAccountManager.postToApi(
                8,
                "profile",
                current.token,
                payload,
                api,
            ).getJSONObject("profile")
            api.profile = parseStudentProfile(next)
            api.profile
        }

        // Posts the feedback JSON with the session's token and returns the API response as is.
        6 -> {
            val api = first as ParentAccountManager
            val c3 = second as JSONObject
            val it = p1 as AccountSession
            ParentAccountManager.postToApi(
                8,
                "feedback",
                it.token,
                c3,
                api,
            )
        }

        // Matches the account by the given string through a fresh session, then starts control
        // with it.
        7 -> {
            val b = first as AdminServer
            val c3 = second as ParentAccountManager
            val s2 = p1 as String
            (b.keyProvider.value as ControlManager).startControl(
                true,
                c3.withFreshSession(AccountMatcher(s2, c3)) as AccountIdentity,
            )
        }

        // Applies a parent's edit of which apps are monitored or free. It refuses when control is
        // still pending, when the app list is empty, or when the page did not send both its
        // initial and draft selections.
        8 -> {
            val b = first as AdminServer
            val c3 = second as ValraNixManager
            val object1 = p1 as JSONObject
            val app = b.context.applicationContext as MainApplication
            check(!(app.repositoryProvider.value as ChildModeController).hasPendingState()) {
                "请先在孩子手机关闭管控，再管理应用"
            }
            val store = b.profile()
            val nj1 = (b.catalogProvider.value as QuotaCalculator).computeUsage()
            val j4 = ArrayList(c3.getLaunchableApps() as Collection<ManagedApplication>)
            require(j4.isNotEmpty()) { "未读取到应用列表，请检查系统权限" }
            // Only apps with no reason set count as manageable; set keeps their package names in
            // list order.
            var valid = j4.filter { it.reason == null }
            val set = valid.mapTo(LinkedHashSet(), ManagedApplication::packageName)
            require(object1.has("initial") && object1.has("draft")) {
                "页面版本已过期，请刷新后重新选择"
            }
            val i6 = parseAppSelection(object1.getJSONObject("initial"))
            val i7 = parseAppSelection(object1.getJSONObject("draft"))
            // Only packages whose state changed must still be manageable
            val changed = (i7.monitored - i6.monitored + (i7.free - i6.free)).toMutableSet()
            if (changed.isNotEmpty()) {
                require(changed.all(set::contains)) { "包含不可管控或已卸载的应用，请刷新列表" }
            }
            val app2 = (c3.owner as Context).applicationContext as MainApplication
            // Checks the pending state again through the manager owner's application context,
            // after the parsing above.
            check(!(app2.repositoryProvider.value as ChildModeController).hasPendingState()) { "请先在孩子手机关闭管控，再管理应用" }
            // Holding the store's lock makes reading the current selection, queuing launch checks
            // and applying the edit one step for any other code that locks the same store.
            synchronized(store) { val i8 = store.currentSelection()
                val i9 =
                    i8.merge(i6, i7).resolve(set)
                LaunchCheckStore(c3.owner as Context).addPending(newlySelectedPackages(i8, i9))
                store.applyPackageSelection(i6, i7, set, nj1)
            }
            ((b.context.applicationContext as MainApplication).repositoryProvider.value as ChildModeController).invalidateCache()
            val a3 = ServiceRegistry.lastObservation
            ServiceRegistry.changeListener?.invoke()
            Unit
        }

        9 -> {
            val b = first as LocalBankActivity
            val c3 = second as LinearLayout
            val booleanValue = p1 as Boolean
            // The switch turns auto review on or off while keeping the current reanswer limit; the
            // layout is shown only while it is on.
            val i6 = b.store()
            i6.setFlag(
                i6.getReanswerLimit(),
                booleanValue,
            )
            c3.visibility = if (booleanValue) View.VISIBLE else View.GONE
            Unit
        }

        10 -> {
            val b = first as Ref.ObjectRef<List<TimeWindow>>
            val c3 = second as LinearLayout
            val list = p1 as List<TimeWindow>
            // Writing the ref lets the rules activity read the latest picked windows when it
            // saves.
            b.element = list
            ParentRulesActivity.updateTimeWindowsButton(c3, list)
            Unit
        }

        11 -> {
            val b = first as QuizActivity
            val c3 = second as QuizQuestion
            val view = p1 as View
            // The scratchpad opens only while no answer is being judged, no feedback is showing
            // and the current intent has not already been handled.
            if (!b.judging && !b.isFeedbackVisible() && b.handledIntent !=
                b.intent
            ) {
                // Voice recognition stops before the scratchpad opens, and onClosed restores the
                // voice watch for the same question.
                b.answerWatcher?.cancelRecognition()
                val layout = b.findViewById<FrameLayout>(android.R.id.content)!!
                b.tutor.showScratchpad(layout = layout, anchor = layout.getChildAt(0), button = view, q = c3, store = b.store(), onClosed = { b.restoreVoiceWatch(c3, layout) })
            }
            Unit
        }

        12 -> {
            val b = first as QuizActivity
            val c3 = second as RoundChoice
            val booleanValue = p1 as Boolean
            // The penaltyShown flag makes the close coroutine start at most once per activity
            // instance, however often this is called.
            if (!b.penaltyShown) {
                b.penaltyShown = true
                val safeIntent = b.intent
                b.lifecycleScope.launch(
                    block = { QuizCloseCoroutine(b, safeIntent, booleanValue, c3) },
                )
            }
            Unit
        }

        13 -> {
            val b = first as QuizActivity
            val c3 = second as LinearLayout
            val ne1 = p1 as DownsampledBitmap
            // Shows the downsampled image over the activity's content frame, anchored to the given
            // layout.
            val layout = b.findViewById<FrameLayout>(android.R.id.content)!!
            b.imageOverlay.show(layout, c3, ne1, b.window)
            Unit
        }

        14 -> {
            val b = first as LorreVelOverlay
            val c3 = second as RoundChoice
            val booleanValue = p1 as Boolean
            // A true result from applyIfExpected together with a true argument closes the overlay
            // and notifies the listener; otherwise the gate's current round choice is shown again.
            val v2 = runCatching {
                LorreVelHelper.sharedInstance.applyIfExpected(b.service, c3, booleanValue)
            }
            if (v2.isSuccess) {
                if (v2.getOrNull() as Boolean && booleanValue) {
                    b.close()
                    ServiceRegistry.lastObservation
                    ServiceRegistry.changeListener?.invoke()
                } else b.showStatus(LorreVelHelper.sharedInstance.buildStatus(b.service).text)
            }
            if (v2.exceptionOrNull() != null) {
                o0_2.d()
            }
            Unit
        }

        15 -> {
            val b = first as LorreVelOverlay
            val c3 = second as LinearLayout
            val ne1 = p1 as DownsampledBitmap
            // Does nothing while the overlay has no view attached.
            b.overlayView?.let { b.taskQueue.show(it, c3, ne1, null) }
            Unit
        }

        16 -> {
            val b = first as QuizHomeActivity
            val c3 = second as UpdateManager
            val view = p1 as TextView
            // Keeps the header view and shows it only while a latest release is known.
            b.headerView = view
            view.visibility = if (c3.latestReleaseView.store.latest() != null) View.VISIBLE else View.GONE
            Unit
        }

        17 -> {
            val b = first as LocalDate
            val c3 = second as LorreVel
            val object1 = p1 as JSONObject
            val s2 = object1.optString("quotaDay", "")
            // No previous quota day: the quota starts now rather than at midnight
            val i6 = if (s2.length != 0) 0 else 1
            // Starts the new quota day with carried, floor and restored usage at zero, and drops
            // the adjustment and the per-day retry, streak and delay entries.
            object1.put("quotaDay", b.toString())
                .put("quotaCarried", 0)
                .put("quotaFloor", 0)
                .put("quotaRestoredUsage", 0)
                .remove("quotaAdjustment")
            object1.remove("answerRewardStreak")
            object1.remove("nextQuizDelay")
            object1.remove("questionRetries")
            object1.remove("autoReviewRetries")
            // With no earlier quota day, the quota starts at the clock's current millis; otherwise
            // it starts at midnight of b in the device's zone.
            object1.put(
                "quotaSince",
                if (i6 != 0) c3.clock.get()
                else b.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            )
            Unit
        }

        18 -> {
            val b = first as JSONArray
            val c3 = second as JSONObject
            val intValue = p1 as Int
            // The toString round trip copies the question, so the tags added here never touch the
            // bank array; the copy at index 3 gets bankIndex 3, and a missing revision throws
            // JSONException.
            JSONObject(b.getJSONObject(intValue).toString()).put("bankIndex", intValue)
                .put("bankRevision", c3.getLong("revision"))
        }

        19 -> {
            val b = first as LocalDate
            val c3 = second as LocalDate
            val object1 = p1 as JSONObject
            // Journal keys are ISO dates, so string order matches date order; keys older than 49
            // days before b are removed.
            object1.optJSONObject("studyAnswerJournal")?.let { journal ->
                val s2 = b.minusDays(49).toString()
                journal.keys().asSequence().filter { it < s2 }.toList()
                    .forEach(journal::remove)
            }
            // Creates and attaches an empty datedBanks object on first use.
            val datedBanks = object1.optJSONObject("datedBanks") ?: JSONObject().also {
                object1.put(
                    "datedBanks",
                    it,
                )
            }
            // Archive the previous day's bank before switching to the new day
            val currentDayIndex =
                JSONObject().also { snapshot ->
                    listOf(
                        "questions",
                        "correctQuestionIds",
                        "wrongQuestionIds",
                        "autoReviewLinks",
                        "bankReanswerCounts",
                        "bankReanswerLimit",
                        "newQuestionRetryRemaining",
                        "revision",
                    ).forEach { key -> object1.opt(key)?.let { value -> snapshot.put(key, value) } }
                    // The snapshot is archived under the previous day only when it has questions;
                    // a missing questions array throws JSONException.
                    if (object1.getJSONArray(
                            "questions",
                        ).length() > 0
                    ) {
                        datedBanks.put(c3.toString(), snapshot)
                    }
                }
            // Removing b's archived bank makes it the active one; with none, the day starts with
            // an empty question list.
            val currentDay = datedBanks.remove(b.toString()) as? JSONObject
            object1.put("activeBankDay", b.toString())
                .put(
                    "questions",
                    currentDay?.optJSONArray(
                        "questions",
                    ) ?: JSONArray(),
                )
                .put(
                    "correctQuestionIds",
                    JSONArray(),
                ).put(
                    "wrongQuestionIds",
                    JSONArray(),
                )
                .put(
                    "cursor",
                    0,
                ).put("autoReviewLinks", JSONObject())
                .put(
                    "revision",
                    maxOf(object1.getLong("revision"), currentDay?.optLong("revision") ?: 0L) + 1L,
                )
                .remove("reviewQueue")
            // Removes the per-day queues and counters so no leftovers carry into the new day.
            object1.remove("timedExhaustedIds")
            object1.remove("bankReanswerCounts")
            object1.remove("newQuestionRetryRemaining")
            object1.remove("nextQuizDelay")
            object1.remove("deferredQuestionIds")
            object1.remove("deferredUsed")
            object1.remove("mergedQuizActive")
            // The round restarts from midnight of the new day in the device's zone.
            LorreVel.resetRound(
                object1,
                b.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
            )
            Unit
        }

        20 -> {
            val b = first as Set<String>
            val c3 = second as LorreVel
            val object1 = p1 as JSONObject
            // Free packages are the given set minus the monitored ones, sorted so the stored array
            // keeps a stable order.
            object1.put("freePackages", JSONArray(b.subtract(c3.getPackages() as Set<String>).sorted()))
            Unit
        }

        21 -> {
            val b = first as LorreVel
            val c3 = second as UsageSnapshot
            val object1 = p1 as JSONObject
            // Carries the used quota into the state before marking the quiz overlay paused.
            b.applyUsage(object1, c3.usage); object1.put("quizOverlayPause", true)
            Unit
        }

        22 -> {
            val b = first as (JSONObject) -> Unit
            val c3 = second as String
            val object1 = p1 as JSONObject
            // Passes the job entry named c3 to the callback; a missing jobs object or entry throws
            // JSONException.
            b(object1.getJSONObject("jobs").getJSONObject(c3))
        }

        else -> {
            val b = first as Exception
            val c3 = second as StudyReportManager
            val object1 = p1 as JSONObject
            val optInt = object1.optInt("failures")
            // The failure count is read before it is increased, so the first failure reads 0 and
            // stores 1.
            val object2 = object1.put("status", "failed").put("failures", optInt + 1)
            val z = b is UnsupportedImageModelException
            object2.put(
                "reason",
                if (z) {
                    "有图片题，请在「AI 智能」中选择支持识图的模型。"
                } else {
                    "生成失败，请检查网络、AI 配置或账户余额后重试。"
                },
            )
            // An image-model error is never retried. Other errors take their delay from
            // retryDelays at the old count (the first failure uses retryDelays[0]); once the count
            // passes the end of the list, no nextAt is set and the failure reason stays.
            if (!z) {
                // Schedule an automatic retry while retry delays remain
                c3.retryDelays.getOrNull(optInt)?.let { delay ->
                    object1.put("nextAt", System.currentTimeMillis() + delay)
                    object1.put("reason", "生成暂未完成，稍后自动重试。")
                }
            }
            Unit
        }
    }
}

/**
 * Kind 14's "show the current status": the gate's current round choice goes back onto the card,
 * as DeferredAction and PollingTask show it (showQuestion(gate.roundChoice)).
 */
private val GateState.text: RoundChoice? get() = roundChoice

/**
 * Displays the given round choice as the overlay's current question.
 */
private fun LorreVelOverlay.showStatus(choice: RoundChoice?) = showQuestion(choice)

/** Kind 16 reads the latest known release as latestReleaseView.store.latest(). */
private class ReleaseView(val store: StateFlow<AppRelease?>)

/**
 * Wraps latestRelease in a new view object on each read; it holds no state of its own.
 */
private val UpdateManager.latestReleaseView: ReleaseView get() = ReleaseView(latestRelease)

/**
 * Reads the flow's current value without suspending or waiting for an update.
 */
private fun StateFlow<AppRelease?>.latest(): AppRelease? = value

/** Kind 9's bank flag: the reanswer policy, keeping the limit, with auto review switched. */
private fun LocalBankActivity.store(): LorreVel = session

private fun LorreVel.setFlag(reanswerLimit: Int, autoReview: Boolean) = setReanswerPolicy(reanswerLimit, autoReview)

/** LorreVel's clock read as the Java callers read it: ((Number) clock.invoke()).longValue(). */
private fun Function0<*>.get(): Long = (invoke() as Number).toLong()

/**
 * Kind 21 carries the used quota over before pausing, as MistakeSyncFunction does:
 * carryQuotaOver(state, usage.totalMillis).
 */
private val UsageSnapshot.usage: Long get() = totalMillis

/**
 * Delegates directly to carryQuotaOver with the same state and used millis.
 */
private fun LorreVel.applyUsage(state: JSONObject, used: Long) = carryQuotaOver(state, used)
