/*
 * Runs answer grading as a coroutine body. It calls TutorRepository.gradeAnswer with the captured
 * session, question, ids and stream buffer, plus a QuizLambda built from the activity and panel,
 * then pairs the grade with the question's stored study image. invoke builds a fresh copy through
 * create and runs it at once, so each launch gets its own receiver.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizActivity;

public final class QuizLaunchCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    /**
     * Set by create to the coroutine scope this copy runs in.
     */
    public Object receiver;
    public final TutorRepository quizRepository;
    public final AiSnapshot session;
    public final QuizQuestion settings;
    public final String answerId;
    public final String questionId;
    public final StreamBuffer answerState;
    public final QuizActivity activity;
    public final AnswerAttempt photoStore;
    public final app.lorrevel.ui.AiCommentPanel resultCallback;

    public QuizLaunchCoroutine(TutorRepository quizRepository, AiSnapshot session, QuizQuestion settings, String answerId, String questionId, StreamBuffer answerState, QuizActivity activity, AnswerAttempt photoStore, app.lorrevel.ui.AiCommentPanel resultCallback, kotlin.coroutines.Continuation continuation) {
        super(2, continuation);
        this.quizRepository = quizRepository;
        this.session = session;
        this.settings = settings;
        this.answerId = answerId;
        this.questionId = questionId;
        this.answerState = answerState;
        this.activity = activity;
        this.photoStore = photoStore;
        this.resultCallback = resultCallback;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) obj;
        // The copy made by create runs with Unit as its input, the usual start value for a
        // coroutine body.
        return ((QuizLaunchCoroutine) create(coroutineScope, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation completion) {
        QuizLaunchCoroutine quizLaunchCoroutine = new QuizLaunchCoroutine(this.quizRepository, this.session, this.settings, this.answerId, this.questionId, this.answerState, this.activity, this.photoStore, this.resultCallback, completion);
        quizLaunchCoroutine.receiver = obj;
        return quizLaunchCoroutine;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object outcome;
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) this.receiver;
        a.a_2.V(obj);
        try {
            // gradeAnswer is an ordinary call here, so grading and the image read finish within
            // this one invokeSuspend call, with no suspension between them.
            AnswerGrade gradeResult = this.quizRepository.gradeAnswer(this.session, this.settings, this.answerId, this.questionId, this.answerState, new QuizLambda(this.activity, this.photoStore, this.answerState, this.quizRepository, this.session, this.settings, this.resultCallback));
            // The image is read only for a non-null grade; a null grade yields a pair of two
            // nulls.
            outcome = new kotlin.Pair(gradeResult, gradeResult != null ? this.activity.lorreVel().readStudyImage(this.questionId) : null);
        } catch (Throwable th) {
            outcome = a.a_2.k(th);
        }
        return new c1.e_2(outcome);
    }
}
