package app.lorrevel.ui2;

import android.os.Handler;

import java.io.Serializable;

import app.lorrevel.ui.AiCommentPanel;

public final class SubmitAnswerCoroutine extends i1.h implements p1.p_2 {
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
    public final long carriedMillis;

    public SubmitAnswerCoroutine(LorreVelOverlay session, TutorRepository repository, AiSnapshot round, QuizQuestion question, String day, String sessionKey, StreamBuffer snapshot, AnswerAttempt callback, AiCommentPanel clock, long submittedAt, g1.c_2 continuation) {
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
    public final Object h(Object receiver, Object completion) {
        z1.v_2 coroutineScope = (z1.v_2) receiver;
        SubmitAnswerCoroutine coroutine = (SubmitAnswerCoroutine) j((g1.c_2) completion, coroutineScope);
        c1.i_2 unit = c1.i_2.a;
        coroutine.k(unit);
        return unit;
    }

    /**
     * Builds a fresh coroutine with the same arguments and binds it to the given scope. h runs
     * that copy straight through with a unit result.
     */
    @Override
    public final g1.c_2 j(g1.c_2 completion, Object receiver) {
        SubmitAnswerCoroutine submitAnswerCoroutine = new SubmitAnswerCoroutine(session, repository, round, question, day, sessionKey, listener, callback, clock, carriedMillis, completion);
        submitAnswerCoroutine.scope = receiver;
        return submitAnswerCoroutine;
    }

    // Grades the answer off the main thread, then posts the outcome (or the failure) to the main handler.
    @Override
    public final Object k(Object result) {
        z1.v_2 coroutineScope = (z1.v_2) this.scope;
        a.a_2.V(result);
        Serializable outcome;
        try {
            GradeResult graded = this.repository.gradeAnswer(this.round, this.question, this.day, this.sessionKey, this.listener, new QuizLambda(this.session, this.callback, this.listener, this.question, this.repository, this.round, this.clock));
            String summary;
            // The summary is loaded only when grading returned a result. A null grade is delivered
            // with a null summary.
            if (graded != null) {
                summary = this.session.settings.loadSummary(this.sessionKey);
            } else {
                summary = null;
            }
            outcome = new c1.c_2(graded, summary);
        } catch (Throwable th) {
            outcome = a.a_2.k(th);
        }
        Handler handler = this.session.mainHandler;
        // Success and failure both reach AnswerSubmitTask through this one post, carrying the same
        // session, clock and callback.
        handler.post(new AnswerSubmitTask(this.session, this.carriedMillis, this.clock, this.callback, this.question, this.repository, this.round, outcome, this.day, coroutineScope, this.listener));
        return c1.i_2.a;
    }
}
