/*
 * Defers showing an AI comment for a question until the runnable runs, then shows it only if
 * nothing has moved on in the meantime. Each constructor fixes kind and the target, either a
 * QuizActivity or a LorreVelOverlay. run uses kind to cast the target and read that target's own
 * state. The panel gets show(questionId, false, null) only when every check passes; otherwise run
 * does nothing.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizActivity;

import app.lorrevel.ui.AiCommentPanel;
import kotlin.jvm.internal.Intrinsics;

public final class DelayedUpdate implements Runnable {
    /**
     * 0 means target is a QuizActivity and 1 a LorreVelOverlay; run sends any value other than 0
     * down the overlay branch.
     */
    public final int kind;
    public final Object target;
    /**
     * Compared by identity with the target's current listener, so a run queued for an earlier
     * attempt is ignored once a newer attempt has replaced it.
     */
    public final AnswerAttempt session;
    public final StreamBuffer token;
    public final TutorRepository store;
    public final QuizQuestion question;
    public final AiSnapshot answerKey;
    public final AiCommentPanel callback;
    public final String questionId;

    public DelayedUpdate(QuizActivity quizActivity, AnswerAttempt answerAttempt, StreamBuffer token, TutorRepository store, AiSnapshot answerKey, QuizQuestion quizQuestion, AiCommentPanel aiCommentPanel, String questionId) {
        this.kind = 0;
        this.target = quizActivity;
        this.session = answerAttempt;
        this.token = token;
        this.store = store;
        this.answerKey = answerKey;
        this.question = quizQuestion;
        this.callback = aiCommentPanel;
        this.questionId = questionId;
    }

    /**
     * Kind 1 targets LorreVelOverlay. This constructor takes the question before the store.
     */
    public DelayedUpdate(LorreVelOverlay lorreVelOverlay, AnswerAttempt answerAttempt, StreamBuffer token, QuizQuestion quizQuestion, TutorRepository store, AiSnapshot answerKey, AiCommentPanel aiCommentPanel, String questionId) {
        this.kind = 1;
        this.target = lorreVelOverlay;
        this.session = answerAttempt;
        this.token = token;
        this.question = quizQuestion;
        this.store = store;
        this.answerKey = answerKey;
        this.callback = aiCommentPanel;
        this.questionId = questionId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                QuizActivity activity = (QuizActivity) this.target;
                // All five conditions must hold: still judging, the same attempt object, the
                // stream token not finished, the answer key cached in the store, and an equal
                // question still current.
                if (activity.judging && activity.quizObserver == this.session && !this.token.finished.get()
                        && this.store.isCached(this.answerKey) && Intrinsics.areEqual(activity.currentQuestion, this.question)) {
                    this.callback.show(this.questionId, false, null);
                }
                return;
            }
            default: {
                // Same checks as kind 0, with the overlay's active flag in place of judging and
                // keyListener in place of quizObserver.
                LorreVelOverlay overlay = (LorreVelOverlay) this.target;
                if (overlay.active && overlay.keyListener == this.session && !this.token.finished.get()
                        && Intrinsics.areEqual(overlay.currentQuestion, this.question) && this.store.isCached(this.answerKey)) {
                    this.callback.show(this.questionId, false, null);
                }
                return;
            }
        }
    }
}
