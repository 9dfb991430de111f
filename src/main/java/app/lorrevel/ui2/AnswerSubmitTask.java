/*
 * Applies a finished answer grade to the overlay, but only if nothing has changed since the task
 * was created. run compares the captured request id, comment panel, attempt, screen-lock state and
 * question against the live LorreVelOverlay and its LorreVel settings. Any mismatch clears the
 * attempt and may show a fixed status message. When everything matches, it commits the answer
 * through the settings object and shows the outcome. For a non-local grade it then passes a new
 * AnswerFeedbackJob to z1.y.l.
 */
package app.lorrevel.ui2;

import android.widget.Button;
import android.widget.TextView;

import cn.zilvbaoapp.android.R;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AnswerSubmitTask implements Runnable {
    public final LorreVelOverlay panel;
    /**
     * Overlay generation captured when the task was built; run compares it with
     * panel.getGeneration(), and a task from an older submission only clears its attempt.
     */
    public final long requestId;
    public final app.lorrevel.ui.AiCommentPanel callback;
    public final AnswerAttempt attempt;
    public final QuizQuestion question;
    public final TutorRepository grader;
    public final AiSnapshot snapshot;
    /**
     * Either a kotlin.Result.Failure or a kotlin.Pair holding an AnswerGrade and a feedback
     * String; run takes one of those two paths.
     */
    public final Serializable result;
    public final String answerText;
    /**
     * Only its finished flag is read: it decides whether the grade's explanation is withheld and
     * whether the reply is marked retracted.
     */
    public final StreamBuffer buffer;

    public AnswerSubmitTask(
        final LorreVelOverlay panel,
        final long requestId,
        final app.lorrevel.ui.AiCommentPanel callback,
        final AnswerAttempt attempt,
        final QuizQuestion question,
        final TutorRepository grader,
        final AiSnapshot snapshot,
        final Serializable result,
        final String answerText,
        final kotlinx.coroutines.CoroutineScope scope,
        final StreamBuffer buffer
    ) {
        this.panel = panel;
        this.requestId = requestId;
        this.callback = callback;
        this.attempt = attempt;
        this.question = question;
        this.grader = grader;
        this.snapshot = snapshot;
        this.result = result;
        this.answerText = answerText;
        this.buffer = buffer;
    }

    @Override
    public final void run() {
        final AtomicBoolean stopped = this.buffer.finished;
        final LorreVelOverlay panel = this.panel;
        final long currentRequestId = panel.getGeneration();
        final LorreVel gate = panel.settings;
        final AnswerAttempt attempt = this.attempt;
        // A different generation means a newer submission replaced this one, so control skips to
        // the final clearAttempt.
        if (currentRequestId == this.requestId) {
            final app.lorrevel.ui.AiCommentPanel activeCallback = panel.getAnswerSelector();
            final app.lorrevel.ui.AiCommentPanel callback = this.callback;
            // The overlay must still use this task's callback as its selector, still hold this
            // attempt as keyListener, and have the screen unlocked; otherwise the attempt is just
            // cleared.
            if (activeCallback == callback && panel.keyListener == attempt && panel.isScreenUnlocked()) {
                // From here the submission is over in every branch, so the active flag and the
                // submit button's loading state are reset before any branch returns.
                panel.active = false;
                final Button submitButton = panel.submitButton;
                if (submitButton != null) {
                    ButtonLoading.setLoading(submitButton, false);
                }
                final QuizQuestion currentQuestion = panel.currentQuestion;
                final QuizQuestion target = this.question;
                // The question must be both the one on screen and the one the settings still hold
                // as pending. If either check or isCached fails, control drops to the fallback
                // after this block, which hides the panel and shows a fixed message.
                if (Objects.equals(currentQuestion, target) && Objects.equals(gate.getPendingQuestion(), target)) {
                    final TutorRepository grader = this.grader;
                    final AiSnapshot snapshot = this.snapshot;
                    if (grader.isCached(snapshot)) {
                        // An attempt the settings no longer treat as current is discarded with a
                        // status message instead of being committed.
                        if (!gate.isAttemptCurrent(attempt)) {
                            gate.clearAttempt(attempt);
                            callback.hide();
                            final TextView q = panel.getStatusText();
                            if (q != null) {
                                q.setText("\u9898\u76ee\u6216\u89c4\u5219\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u63d0\u4ea4\u3002");
                            }
                            return;
                        }
                        final Serializable result = this.result;
                        // When the value returned for result is non-null, the attempt is cleared,
                        // the panel hidden and GateHelpers.aiErrorMessage's text shown.
                        final Throwable a2 = c1.e_2.a(result);
                        if (a2 != null) {
                            gate.clearAttempt(attempt);
                            callback.hide();
                            final TextView q2 = panel.getStatusText();
                            if (q2 != null) {
                                q2.setText(GateHelpers.aiErrorMessage(panel.getService(), a2, true));
                            }
                        }
                        // A kotlin.Result.Failure result ends here. Anything else is read as a kotlin.Pair whose a is
                        // the grade and whose b is the feedback text.
                        if (result instanceof kotlin.Result.Failure) {
                            return;
                        }
                        final kotlin.Pair gradeResult = (kotlin.Pair) result;
                        final AnswerGrade answerGrade = (AnswerGrade) gradeResult.getFirst();
                        final String feedback = (String) gradeResult.getSecond();
                        // The text stored with the answer; when y1.i_2.q0 returns true for it, a
                        // fixed placeholder string is stored instead.
                        String q3 = this.answerText;
                        if (y1.i_2.q0(q3)) {
                            q3 = "[\u56fe\u7247\u4f5c\u7b54]";
                        }
                        // A missing grade, or one whose correct field is null, counts as unclear.
                        // A grade object is still recorded as a study answer, and a failure there
                        // is swallowed. The attempt is then cleared and the unclear-grade string
                        // resource shown.
                        if ((answerGrade != null ? answerGrade.correct : null) == null) {
                            if (answerGrade != null) {
                                try {
                                    gate.recordStudyAnswer(attempt, q3, feedback);
                                } catch (Throwable ignored) {
                                    // The unclear grade is still reported below.
                                }
                            }
                            gate.clearAttempt(attempt);
                            callback.hide();
                            final TextView q4 = panel.getStatusText();
                            if (q4 != null) {
                                q4.setText(R.string.lorrevel_ai_grade_unclear);
                            }
                            return;
                        }
                        final Boolean a3 = answerGrade.correct;
                        final boolean c2 = answerGrade.local;
                        if (a3 == null) {
                            throw new IllegalStateException("Required value was null.");
                        }
                        final boolean accepted = a3;
                        // commitAnswer failures are caught so the outcome can be reported in the
                        // status text instead of ending run with an exception.
                        AnswerOutcome answerOutcome = null;
                        Throwable error = null;
                        try {
                            answerOutcome = gate.commitAnswer(attempt, q3, accepted, feedback);
                        } catch (Throwable saveError) {
                            error = saveError;
                        }
                        if (error != null) {
                            callback.hide();
                            final TextView q5 = panel.getStatusText();
                            if (q5 != null) {
                                String message;
                                // An IllegalArgumentException, such as StaleQuizException, shows
                                // its own message, with a null message turned into an empty
                                // string; any other failure shows a fixed message.
                                if (error instanceof IllegalArgumentException) {
                                    message = error.getMessage();
                                    if (message == null) {
                                        message = "";
                                    }
                                }
                                else {
                                    message = "\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u6216\u8054\u7cfb\u5bb6\u957f";
                                }
                                q5.setText(message);
                            }
                            return;
                        }
                        // A local grade drops the overlay's keyListener and hides the comment
                        // panel without an explanation; a non-local grade shows the explanation
                        // together with the outcome.
                        if (c2) {
                            panel.keyListener = null;
                            callback.hide();
                        }
                        else {
                            String reply = answerGrade.explanation;
                            if (stopped.get()) {
                                reply = null;
                            }
                            callback.show(reply != null ? reply : "", true, answerOutcome);
                            // The flag is read twice: if it turns true between the two reads, the
                            // explanation is shown and then marked retracted at once.
                            if (stopped.get()) {
                                callback.showRetracted();
                            }
                        }
                        // Reached for both local and non-local grades; only non-local grades
                        // continue to the feedback job.
                        panel.showResult(target, answerOutcome);
                        if (c2) {
                            return;
                        }
                        final kotlinx.coroutines.CoroutineDispatcher defaultDispatcher = z1.h0_2.a;
                        // The job receives the grader, snapshot, question, stored answer text and
                        // the accepted flag.
                        z1.y.l(z1.y.a(g2.d_2.c), null, null, new AnswerFeedbackJob(grader, snapshot, target, q3, accepted, null, 1), 3);
                        return;
                    }
                }
                gate.clearAttempt(attempt);
                callback.hide();
                final TextView q6 = panel.getStatusText();
                if (q6 != null) {
                    q6.setText("\u9898\u76ee\u6216\u5bf9\u8bdd\u5df2\u66f4\u65b0\uff0c\u8bf7\u91cd\u65b0\u63d0\u4ea4\u3002");
                }
                return;
            }
        }
        gate.clearAttempt(attempt);
    }
}
