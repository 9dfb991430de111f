/*
 * Coroutine body that grades one answer through TutorRepository, reads the stored study image when
 * grading returns a result, and posts the outcome to the overlay's main handler as an
 * AnswerSubmitTask. It follows the SuspendLambda pattern: invoke builds a fresh copy through
 * create and runs it, and create copies all captured fields and records the scope. invokeSuspend
 * makes no suspending calls, so grading runs synchronously on whatever thread the coroutine uses.
 */
package app.lorrevel.ui2;

import android.os.Handler;

import java.io.Serializable;

import app.lorrevel.ui.AiCommentPanel;

public final class SubmitAnswerCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * Set by create to the receiving CoroutineScope, then read in invokeSuspend and forwarded to
     * AnswerSubmitTask.
     */
    public Object scope;
    public final LorreVelOverlay session;
    public final TutorRepository repository;
    public final AiSnapshot round;
    public final QuizQuestion question;
    public final String day;
    public final String sessionKey;
    public final StreamBuffer listener;
    public final AnswerAttempt callback;
    public final AiCommentPanel clock;
    /**
     * Holds the constructor's submittedAt value, forwarded unchanged to AnswerSubmitTask.
     */
    public final long carriedMillis;

    public SubmitAnswerCoroutine(LorreVelOverlay session, TutorRepository repository, AiSnapshot round, QuizQuestion question, String day, String sessionKey, StreamBuffer snapshot, AnswerAttempt callback, AiCommentPanel clock, long submittedAt, kotlin.coroutines.Continuation continuation) {
        // Arity 2 matches Function2: the scope plus the continuation.
        super(2, continuation);
        this.session = session;
        this.repository = repository;
        this.round = round;
        this.question = question;
        this.day = day;
        this.sessionKey = sessionKey;
        this.listener = snapshot;
        this.callback = callback;
        this.clock = clock;
        this.carriedMillis = submittedAt;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) receiver;
        // Each call runs a newly created copy, so the scope is set on that copy and this instance
        // stays untouched.
        SubmitAnswerCoroutine coroutine = (SubmitAnswerCoroutine) create(coroutineScope, (kotlin.coroutines.Continuation) completion);
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object receiver, kotlin.coroutines.Continuation completion) {
        SubmitAnswerCoroutine submitAnswerCoroutine = new SubmitAnswerCoroutine(session, repository, round, question, day, sessionKey, listener, callback, clock, carriedMillis, completion);
        submitAnswerCoroutine.scope = receiver;
        return submitAnswerCoroutine;
    }

    // Grades the answer off the main thread, then posts the outcome (or the failure) to the main handler.
    @Override
    public final Object invokeSuspend(Object result) {
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) this.scope;
        a.a_2.V(result);
        Serializable outcome;
        try {
            // gradeAnswer also receives a QuizLambda built from the session, callback, stream
            // buffer, question, repository, round and panel.
            AnswerGrade graded = this.repository.gradeAnswer(this.round, this.question, this.day, this.sessionKey, this.listener, new QuizLambda(this.session, this.callback, this.listener, this.question, this.repository, this.round, this.clock));
            String summary;
            // The study image is read only when a grade came back; a null grade gives a null
            // summary.
            if (graded != null) {
                summary = this.session.settings.readStudyImage(this.sessionKey);
            } else {
                summary = null;
            }
            // outcome is either this Pair of grade and summary or the value built from the caught
            // throwable, and both reach AnswerSubmitTask the same way.
            outcome = new kotlin.Pair(graded, summary);
        } catch (Throwable th) {
            outcome = a.a_2.k(th);
        }
        Handler handler = this.session.mainHandler;
        // Posted whatever the outcome, so UI work always happens on the main handler's thread.
        handler.post(new AnswerSubmitTask(this.session, this.carriedMillis, this.clock, this.callback, this.question, this.repository, this.round, outcome, this.day, coroutineScope, this.listener));
        return kotlin.Unit.INSTANCE;
    }
}
