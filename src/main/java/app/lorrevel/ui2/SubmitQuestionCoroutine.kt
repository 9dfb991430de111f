/*
 * Grades a submitted answer with the AI tutor and applies the result to the quiz screen. It builds
 * a repository, a session and a task, and runs GradeAnswerCoroutine on the IO dispatcher. Back on
 * the caller's context it drops the result without touching the screen if the activity is
 * finishing or a newer submission has replaced this one. If the question, session or rules have
 * changed, it clears the attempt and shows a warning. Otherwise it reports grading errors, records
 * or commits the answer, updates the panel and notifies listeners. For non-local grades it also
 * launches a background feedback job. Every path that stops early clears the attempt in
 * answerStore.
 */
package app.lorrevel.ui2

import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.lorrevel.ui.AiCommentPanel
import app.velbetra.android.lorrevel.QuizActivity
import app.velbetra.android.lorrevel.QuizHomeActivity
import cn.zilvbaoapp.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SubmitQuestionCoroutine(
    private val activity: QuizActivity,
    private val panel: AiCommentPanel,
    private val judgeResult: AnswerAttempt,
    private val question: QuizQuestion,
    private val text: String,
    private val source: String?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = submit()

    suspend fun submit() {
        val repository = TutorRepository(activity, 1)
        val session = (repository.store as ChatSessionStore).current()
        val task = repository.createTask(
            "判题解析",
            QuestionTask(activity, judgeResult, repository, session, panel, 1),
        )
        // Only the grading runs on IO. Everything after it touches views, so it resumes on the
        // caller's context.
        val result: Result<Pair<AnswerGrade?, String>> = withContext(Dispatchers.IO) {
            GradeAnswerCoroutine(
                repository,
                session,
                question,
                text,
                source,
                task,
                activity,
                judgeResult,
                panel,
            ).grade()
        }
        if (activity.isFinishing()) {
            activity.answerStore().clearAttempt(judgeResult)
            return
        }
        // If the activity now holds a different panel or attempt, a later submission owns the
        // shared button and panel. This one only drops its attempt and leaves the screen alone.
        if (
            activity.speechReader !== panel ||
            activity.quizObserver !== judgeResult
        ) {
            activity.answerStore().clearAttempt(judgeResult)
            return
        }
        // The judging flag and button spinner are reset only after this submission is confirmed to
        // be the current one.
        activity.judging = false
        val button = activity.submit
        ButtonLoading.setLoading(button, false)
        // If the session is no longer cached or the displayed question differs, the grade no
        // longer applies, so the panel is hidden and the user is asked to resubmit.
        if (
            !repository.isCached(session) ||
            activity.getCurrentQuestion() != question
        ) {
            activity.answerStore().clearAttempt(judgeResult)
            panel.hide()
            activity.showNotice(
                "题目或对话已更新，请重新提交。",
                CategoryPresets.warning,
                true,
            )
            return
        }
        if (!activity.answerStore().isAttemptCurrent(judgeResult)) {
            activity.answerStore().clearAttempt(judgeResult)
            panel.hide()
            activity.showNotice(
                "题目或规则已更新，请重新提交。",
                CategoryPresets.warning,
                true,
            )
            return
        }
        // A grading exception is turned into a readable message by aiErrorMessage. The check below
        // then returns, so nothing further runs on failure.
        result.exceptionOrNull()
            ?.let { threw ->
                activity.answerStore().clearAttempt(judgeResult)
                panel.hide()
                activity.showNotice(
                    aiErrorMessage(
                        activity,
                        threw,
                        true,
                    ),
                    CategoryPresets.error,
                    true,
                )
            }
        if (result.isFailure) {
            return
        }
        val pair = result.getOrThrow()
        val grade = pair.first
        val body = pair.second
        // 空白作答按图片作答记录
        val input = if (text.isBlank()) {
            "[图片作答]"
        } else {
            text
        }
        val correct = grade?.correct
        // A missing grade and a grade with no verdict are both treated as unclear. Only a grade
        // with no verdict is stored as a study answer, and any failure there is swallowed. In both
        // cases the attempt is cleared and a warning is shown.
        if (grade == null || correct == null) {
            if (grade != null) {
                runCatching {
                    activity.answerStore().recordStudyAnswer(
                        judgeResult,
                        input,
                        body,
                    )
                }
            }
            activity.answerStore().clearAttempt(judgeResult)
            panel.hide()
            activity.showNotice(
                activity.getString(R.string.lorrevel_ai_grade_unclear),
                CategoryPresets.warning,
                true,
            )
            return
        }
        // commitAnswer is wrapped so that a thrown exception becomes the failure handled below.
        // Its return value, ok, feeds both the panel and onGradeSaved.
        val saveResult =
            runCatching {
                activity.answerStore().commitAnswer(
                    judgeResult,
                    input,
                    correct,
                    body,
                )
            }
        saveResult
            .onSuccess { ok ->
                if (grade.local) {
                    activity.quizObserver = null
                    panel.hide()
                } else {
                    var explained = grade.explanation
                    // Once the task's finished flag is set, the explanation is replaced by an
                    // empty string and the panel is then marked as retracted.
                    if (task.finished.get()) {
                        explained = null
                    }

                    panel.show(
                        explained ?: "",
                        true,
                        ok,
                    )
                    if (task.finished.get()) {
                        panel.showRetracted()
                    }
                }
                activity.onGradeSaved(
                    question,
                    ok,
                )
                // Fires the registered change listener, if there is one, after every successful
                // save.
                ServiceRegistry.changeListener?.invoke()
                if (!grade.local) {
                    // The feedback job runs in the activity's lifecycleScope on IO and is not
                    // awaited, so it ends with the activity's lifecycle.
                    activity.lifecycleScope.launch(Dispatchers.IO) {
                        (AnswerFeedbackJob(
                            repository,
                            session,
                            question,
                            input,
                            correct,
                            null,
                            0,
                        ) as suspend kotlinx.coroutines.CoroutineScope.() -> Any?).invoke(this)
                    }
                }
            }
        val save = saveResult
        if (save.isFailure) {
            panel.hide()
            val error = save.exceptionOrNull()
            val saveError =
                if (error is IllegalArgumentException) {
                    error.message ?: ""
                } else {
                    "保存失败，请重试或联系家长"
                }
            activity.showNotice(
                saveError,
                CategoryPresets.error,
                true,
            )
        }
    }
}
