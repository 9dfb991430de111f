/*
 * Coroutine body that stores one quiz answer as a tutor turn. invokeSuspend hands
 * repository.saveTurn the parent snapshot, a text holding the question and what the child typed,
 * and a verdict of correct or wrong. create clones the captured fields for a new continuation, and
 * invoke builds that clone and runs its body at once.
 */
package app.lorrevel.ui2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import a.CoroutineUtils;

public final class AnswerFeedbackJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int mode;
    public final TutorRepository repository;
    public final AiSnapshot parent;
    public final QuizQuestion question;
    public final String typed;
    public final boolean correct;

    public AnswerFeedbackJob(TutorRepository repository, AiSnapshot parent, QuizQuestion question, String typed, boolean correct, Continuation completion, int mode) {
        super(2, completion);
        this.mode = mode;
        this.repository = repository;
        this.parent = parent;
        this.question = question;
        this.typed = typed;
        this.correct = correct;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        boolean correct = this.correct;
        // Both variants copy the same captured state; only the variant tag differs.
        return new AnswerFeedbackJob(this.repository, this.parent, this.question, this.typed, correct, completion, this.mode == 0 ? 0 : 1);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation continuation = (Continuation) completion;
        AnswerFeedbackJob job = (AnswerFeedbackJob) create(coroutineScope, continuation);
        Unit unit = Unit.INSTANCE;
        // The body runs directly with Unit as the resume value, and invoke returns Unit whatever
        // the body produced.
        job.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume value is rethrown before anything is saved.
        CoroutineUtils.throwOnFailure(result);
        // The turn text joins the question label with question.text and, on a new line, the
        // child's answer label with typed. The reply is the word for correct or the word for
        // wrong, chosen by the correct flag.
        this.repository.saveTurn(this.parent, "题目：" + this.question.text + "\n孩子答案：" + this.typed, this.correct ? "答对" : "答错", null, false, new DataLoader(1));
        return Unit.INSTANCE;
    }
}
