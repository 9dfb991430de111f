/*
 * Runs one of several small UI actions, chosen by an integer kind, with three untyped slots that
 * each branch casts to the types it needs. The branches confirm a settings switch, gate a callback
 * on runtime permissions, restart a usage-limit window, test whether a permission set still needs
 * asking, submit feedback, mark a tracker account, open a time-window editor, settle a quiz answer
 * and capture a drawing board as a bitmap. Only the permission-set test returns a real value. The
 * private extensions at the end map short names onto the members the branches call.
 */
package app.lorrevel.ui2

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.lifecycle.lifecycleScope

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.AiSettingsActivity
import app.velbetra.android.lorrevel.ChildHomeActivity
import app.velbetra.android.lorrevel.FeedbackActivity
import app.velbetra.android.lorrevel.ParentRulesActivity
import app.velbetra.android.lorrevel.QuizActivity

import cn.zilvbaoapp.android.R

import java.util.UUID

import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.launch

import org.json.JSONObject

import permissions.PermissionRequest
import permissions.PermissionStatus
import app.quiz.tasks.QuizTaskLambda
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.lorrevel.ui2.LorreVel as LimitSettings
import app.lorrevel.ui2.UsageSnapshot as LimitWindow
import app.lorrevel.ui2.ChildModeController as AppContainer
import app.lorrevel.ui2.QuotaCalculator as LimitWindowReader
import app.lorrevel.ui2.ResumeTransform as LimitWindowChange
import app.lorrevel.ui2.ScratchView as DrawingBoardView

/**
 * What subject, argument and holder must be depends entirely on kind; passing the wrong types for
 * a kind fails with ClassCastException when invoke runs, not when the task is built.
 */
class ActionTask(
    val subject: Any?,
    val argument: Any?,
    val holder: Any?,
    val kind: Int,
) : () -> Any {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val switchView = subject as androidx.appcompat.widget.SwitchCompat
                val activity = argument as AiSettingsActivity
                val suppressToggle = holder as Ref.BooleanRef
                // The shared flag is raised only around setChecked, so anything that reads it
                // during that call sees a change made by code rather than by the user. The message
                // is shown after the flag is lowered again.
                suppressToggle.element = true
                switchView.setChecked(true)
                suppressToggle.element = false
                activity.showMessage("连接成功，请保存设置")
            }
            1 -> {
                val activity = subject as ChildHomeActivity
                val permissions = argument as Array<String>
                val onGranted = holder as () -> Unit
                // Every listed permission must be granted; an empty array passes and runs the
                // callback.
                if (hasPermissions(activity, permissions)) {
                    onGranted()
                } else {
                    activity.showMessage("权限未开启，请检查手机设置")
                }
            }
            2 -> {
                val settings = subject as LimitSettings
                val window = argument as LimitWindow?
                val container = holder as AppContainer
                // Nothing changes while limits are disabled. A given window is used as it is; only
                // when it is null is a fresh one computed, and the defaults apply only if that
                // computation throws.
                if (settings.isEnabled()) {
                    // Fall back to the configured defaults when the stored window can't be read
                    val resolved = window ?: runCatching {
                        LimitWindowReader(container.context, settings).read()
                    }.getOrElse {
                        LimitWindow(settings.defaultStart(), settings.defaultEnd())
                    }
                    // Passes the snapshot's used time first and its carried time second, with both
                    // flags false.
                    settings.update(LimitWindowChange(false, settings, resolved.end, resolved.start, false))
                }
            }
            3 -> {
                val permissions = subject as Set<String>
                val extra = argument as String
                val status = (holder as PermissionRequest).status as PermissionStatus
                // The extra permission is merged into the set, so it is checked even when the set
                // is empty and only once if it is already there. A permission passes if it is
                // granted or if the status says not to ask; one failing permission makes the
                // result false.
                return (permissions + setOf(extra)).all { permission ->
                    status.isGranted(permission) || !status.shouldAsk(permission)
                }
            }
            4 -> {
                val activity = subject as FeedbackActivity
                val reasons = argument as List<*>
                val submitButton = holder as Button
                // Submission goes ahead only when no send is in flight, a spinner entry other than
                // the first is chosen, and the message has non-whitespace text; otherwise the tap
                // does nothing. Position 0 is never sent as a reason.
                if (!activity.submitting &&
                    activity.reasonSpinner.selectedItemPosition > 0 &&
                    !activity.messageInput.text.isBlank()
                ) {
                    val client = (activity.applicationContext as MainApplication).receiverProvider.value
                    // Reuse the request id for a day so retries are recognised as the same feedback
                    if (activity.requestId == null ||
                        System.currentTimeMillis() - activity.submittedAt >= 86400000L
                    ) {
                        activity.requestId = UUID.randomUUID().toString()
                        activity.submittedAt = System.currentTimeMillis()
                    }
                    val payload = JSONObject()
                        .put("reason", reasons[activity.reasonSpinner.selectedItemPosition])
                        .put("message", activity.messageInput.text.toString().trim())
                        .put("requestId", activity.requestId)
                        .put("submittedAt", activity.submittedAt)
                    // The flag is set before the button is refreshed, so the refresh sees the
                    // in-flight state, and before the launch, so a second tap fails the guard
                    // above.
                    activity.submitting = true
                    FeedbackActivity.refreshSubmitState(submitButton, activity)
                    activity.lifecycleScope.launch {
                        activity.sendFeedback(client, payload, submitButton)
                    }
                }
            }
            5 -> {
                val account = subject as String
                val tracker = argument as UsageTracker
                val expected = holder as String
                // The mark is written only if the account is still the current one and its stored
                // generation still equals the expected value, so a task queued for an earlier
                // state does nothing.
                if (account == tracker.currentAccount() && tracker.store.read(account) == expected) {
                    tracker.touch(account, System.currentTimeMillis())
                }
            }
            6 -> {
                val activity = subject as ParentRulesActivity
                val windowsRef = argument as Ref.ObjectRef<List<TimeWindow>>
                val container = holder as LinearLayout
                val windows = windowsRef.element
                // The save callback receives the ref itself, not the list read above.
                val onSaved = QuizTaskLambda(windowsRef, activity, container)
                val content = activity.addColumn(null)
                content.setPadding(activity.dp(18), activity.dp(4), activity.dp(18), activity.dp(8))
                val scrollView = ScrollView(activity)
                scrollView.addView(content)
                val rows = activity.addColumn(content)
                val errorText = activity.addBodyText(content, "", 13, ColorPalette.textSecondary)
                errorText.visibility = View.GONE
                // Edits go into this list of copies, so editing rows does not change the list the
                // ref holds; cancelling simply discards the copies.
                val drafts = windows.map { TextRange(it.start, it.end) }.toMutableList()
                ParentRulesActivity.renderTimeWindows(errorText, rows, drafts, activity)
                // The positive button can only be fetched after show(), because AlertDialog
                // creates its buttons then; getButton returns null before that.
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("每日可玩时段")
                    .setView(scrollView)
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", null)
                    .show()
                    .also(activity::trackDialog)
                // Replaces the default handler, which would always dismiss the dialog
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(ParentScreenClickListener(activity, dialog, drafts, onSaved, errorText, 0))
            }
            7 -> {
                val activity = subject as QuizActivity
                val result = argument as AnswerOutcome
                val question = holder as QuizQuestion
                activity.answerWatcher?.cancelRecognition()
                activity.feedbackBox.visibility = View.VISIBLE
                activity.submit.visibility = View.VISIBLE
                activity.answerActions.visibility = View.VISIBLE
                // A wrong answer on an unfinished question can be retried: correct=false and
                // questionFinished=false give canRetry=true, while correct=true or a finished
                // question gives false.
                val canRetry = !(result.correct || result.questionFinished)
                if (canRetry) {
                    activity.showStatus("可以重新选择或输入答案", CategoryPresets.neutral, false)
                    activity.submit.isEnabled = false
                }
                activity.timerSession?.stop()
                // In review, the next question is shown unless the answer can be retried and the
                // same question is still current. Outside review, the question is finished and is
                // passed along only when a retry is still possible.
                if (activity.pendingReview() != null) {
                    if (!canRetry || activity.currentQuestion() != question) {
                        activity.showNextQuestion()
                    }
                } else {
                    activity.finishQuestion(result.correct, if (canRetry) question else null)
                }
            }
            8 -> {
                val activity = subject as QuizActivity
                val permissions = argument as Array<String>
                val onGranted = holder as () -> Unit
                if (hasPermissions(activity, permissions)) {
                    onGranted()
                } else {
                    activity.showMessage("权限未开启，请检查手机设置")
                }
            }
            else -> {
                val context = subject as Context
                val boardView = argument as DrawingBoardView
                val onCaptured = holder as (Bitmap) -> Unit
                val prefs = context.applicationContext.getSharedPreferences("lorrevel-ai", Context.MODE_PRIVATE)
                // Capture happens only when guidance is enabled, which counts as off when the
                // preference is missing; otherwise a toast is shown and the callback never runs.
                if (prefs.getBoolean("guidanceEnabled", false)) {
                    // A board that has not been laid out yet has zero size, so nothing is captured
                    // and the callback is skipped.
                    val snapshot = if (boardView.width != 0 && boardView.height != 0) {
                        // Scale down so that the longer side is at most 1440 px
                        val scale = min(1.0f, 1440.0f / max(boardView.width, boardView.height))
                        // Smaller boards keep their size because scale is capped at 1. For 2880 by
                        // 1440 the scale is 0.5, giving 1440 by 720. For 1 by 3000 the scale is
                        // 0.48, which rounds the width to 0, and coerceAtLeast raises it to 1.
                        val bitmap = Bitmap.createBitmap(
                            (boardView.width * scale).roundToInt().coerceAtLeast(1),
                            (boardView.height * scale).roundToInt().coerceAtLeast(1),
                            Bitmap.Config.ARGB_8888,
                        )
                        val canvas = Canvas(bitmap)
                        // The white fill comes first, so transparent parts of the board come out
                        // white.
                        canvas.drawColor(Color.WHITE)
                        val source = boardView.layer.bitmap as Bitmap?
                        if (source != null) {
                            // A null source rect draws the whole board bitmap stretched over the
                            // full snapshot, scaled by the same factor; with no bitmap the
                            // snapshot stays plain white.
                            canvas.drawBitmap(source, null, Rect(0, 0, bitmap.width, bitmap.height), boardView.paint)
                        }
                        bitmap
                    } else {
                        null
                    }
                    if (snapshot != null) {
                        onCaptured(snapshot)
                    }
                } else {
                    showToast(context, context.getString(R.string.lorrevel_ai_guidance_disabled), false)
                }
            }
        }
        // Every kind except 3 ends here; kind 3 returns its Boolean early.
        return Unit
    }
}

/*
 * The names this file uses, handed on to the members that do the work.
 */

/** True only when every one of [permissions] is held. */
private fun hasPermissions(context: Context, permissions: Array<String>): Boolean =
    permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

private val AppContainer.context: Context get() = appContext

private fun LimitWindowReader.read(): LimitWindow = computeUsage()

/** The stored carried time and used-time floor, as LorreVel.getUsageSnapshot reads them. */
private fun LimitSettings.defaultStart(): Long = getCarriedMillis()

private fun LimitSettings.defaultEnd(): Long = getQuotaFloor()

private fun LimitSettings.update(change: LimitWindowChange) = updateState(change)

/** The carried time (start) and the used time (end) of a snapshot. */
private val LimitWindow.start: Long get() = roundMillis

private val LimitWindow.end: Long get() = totalMillis

private fun UsageTracker.currentAccount(): String = currentOwner()

/** The stats generation stored for [owner], or null. */
private fun EventStore.read(owner: String): String? = getGeneration(owner)

private fun UsageTracker.touch(owner: String, at: Long) = markConfigured(owner, at)

/** The scratch pad holding the board's bitmap, and the paint the board draws it with. */
private val DrawingBoardView.layer: ScratchpadHost get() = store

/**
 * Typed as Any?, so the capture branch casts it to Bitmap?.
 */
private val ScratchpadHost.bitmap: Any? get() = state

private val DrawingBoardView.paint: android.graphics.Paint get() = bitmapPaint
