/*
 * Coroutine body that sends one tutoring turn for an AiTutorPanel. It gathers attachments and has
 * TutorRepository review the input. A refused review stops it. Otherwise it streams a reply
 * through chat or question guidance and saves the turn to the panel history. invoke runs a fresh
 * copy from create for each call, and the copies share the same refs, builder, printer and views.
 * The result is c1.e_2 wrapping either a Triple (sent, self-harm flag, reply) or a.a_2.k of
 * whatever was thrown.
 */
package app.lorrevel.ui2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class SubmitQuestionContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final AiTutorPanel quizState;
    public final String questionText;
    public final AiSnapshot chatSession;
    public final String inputText;
    public final Handler handler;
    public final String activityTag;
    public final kotlin.jvm.internal.Ref.BooleanRef onResult;
    public final StringBuilder logBuilder;
    public final AiStreamPrinter feedbackSink;
    public final LinearLayout layout;
    public final TextView statusView;
    public final kotlin.jvm.internal.Ref.ObjectRef pendingState;
    public final kotlin.jvm.internal.Ref.BooleanRef finishCallback;
    public final boolean isRetry;
    /**
     * Set only by create on the copy. invokeSuspend hands it to SaveAndRenderTask.
     */
    public Object scope;

    public SubmitQuestionContinuation(AiTutorPanel quizState, String questionText, AiSnapshot chatSession, String inputText, Handler handler, String activityTag, kotlin.jvm.internal.Ref.BooleanRef onResult, StringBuilder logBuilder, AiStreamPrinter feedbackSink, LinearLayout layout, TextView statusView, kotlin.jvm.internal.Ref.ObjectRef pendingState, kotlin.jvm.internal.Ref.BooleanRef finishCallback, boolean isRetry, kotlin.coroutines.Continuation completion) {
        super(2, completion);
        this.quizState = quizState;
        this.questionText = questionText;
        this.chatSession = chatSession;
        this.inputText = inputText;
        this.handler = handler;
        this.activityTag = activityTag;
        this.onResult = onResult;
        this.logBuilder = logBuilder;
        this.feedbackSink = feedbackSink;
        this.layout = layout;
        this.statusView = statusView;
        this.pendingState = pendingState;
        this.finishCallback = finishCallback;
        this.isRetry = isRetry;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) obj;
        // The work runs on the new instance from create, never on this one.
        return ((SubmitQuestionContinuation) create(scope, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object scope, kotlin.coroutines.Continuation completion) {
        kotlin.jvm.internal.Ref.BooleanRef finish = this.finishCallback;
        boolean retry = this.isRetry;
        // The copy takes the same object references, so changes to onResult, pendingState or
        // finish are seen by every copy.
        SubmitQuestionContinuation copy = new SubmitQuestionContinuation(quizState, questionText, chatSession, inputText, handler, activityTag, onResult, logBuilder, feedbackSink, layout, statusView, pendingState, finish, retry, completion);
        copy.scope = scope;
        return copy;
    }

    @Override
    public final Object invokeSuspend(Object x) {
        kotlinx.coroutines.CoroutineScope scope = (kotlinx.coroutines.CoroutineScope) this.scope;
        a.a_2.V(x);
        AiTutorPanel panel = quizState;
        QuizQuestion question = panel.question;
        String questionText = this.questionText;
        AiSnapshot session = chatSession;
        String input = inputText;
        Handler handler = this.handler;
        String tag = this.activityTag;
        kotlin.jvm.internal.Ref.BooleanRef onResult = this.onResult;
        StringBuilder log = logBuilder;
        AiStreamPrinter printer = this.feedbackSink;
        LinearLayout layout = this.layout;
        TextView statusView = this.statusView;
        kotlin.jvm.internal.Ref.ObjectRef pending = this.pendingState;
        kotlin.jvm.internal.Ref.BooleanRef finish = this.finishCallback;
        boolean isRetry = this.isRetry;
        Object outcome;
        // Any throwable along the way becomes a failed result instead of propagating.
        l1: {
            Throwable failure;
            l2: {
                AiReviewResult reviewResult;
                boolean reviewSafe;
                TutorRepository repo;
                Bitmap image;
                ArrayList attachments;
                try {
                    GateActivityBase host = panel.host;
                    image = panel.initialImage;
                    repo = new TutorRepository(host, 1);
                    // The attachments come from d1.k_2.s0 applied to the repository-built list and
                    // to a.a_2.A of the resultHolder image.
                    attachments = d1.k_2.s0(repo.buildAttachments(question, questionText, "\u9644\u4ef6\uff1a\u5b69\u5b50\u4e3a\u672c\u6b21\u63d0\u95ee\u4e0a\u4f20\u7684\u914d\u56fe"), a.a_2.A((AiRequestImage) panel.resultHolder.getValue()));
                    // With no question the mode is CHAT. With a question it is SCRATCHPAD when an
                    // initial image exists, and QUESTION otherwise.
                    ChatMode mode = question == null ? ChatMode.CHAT : (image != null ? ChatMode.SCRATCHPAD : ChatMode.QUESTION);
                    SystemClock.elapsedRealtime();
                    // The review receives the same attachments that are later sent for guidance.
                    reviewResult = repo.review(session, mode, input, panel.question, attachments);
                    reviewSafe = reviewResult.allowed;
                } catch (Throwable e) {
                    failure = e;
                    break l2;
                }

                boolean selfHarm = reviewResult.selfHarm;
                StreamBuffer stream;
                SelectionHandler selection;
                try {
                    // A disallowed review or a self-harm flag returns (false, selfHarm, "") before
                    // any request is made, and nothing is saved.
                    if (!reviewSafe || selfHarm) {
                        outcome = new kotlin.Triple(Boolean.FALSE, Boolean.valueOf(selfHarm), "");
                        break l1;
                    }

                    String title = question == null ? "学习对话" : "答题指导";
                    // The title depends only on whether a question exists. The stream task is
                    // given the scope, handler and UI views for rendering, and SelectionHandler
                    // wraps that stream.
                    stream = repo.createTask(title, new SaveAndRenderTask(scope, handler, repo, session, tag, panel, onResult, log, printer, layout, statusView, pending));
                    selection = new SelectionHandler(stream, handler, onResult, panel, session, log, finish, printer);
                } catch (Throwable e) {
                    failure = e;
                    break l2;
                }
                String reply;
                try {
                    // Chat also receives questionText. Guidance instead gets the attachments and a
                    // flag saying whether an image exists.
                    if (question == null) {
                        reply = repo.chat(session, input, questionText, selection);
                    } else {
                        reply = repo.guideQuestion(session, question, input, attachments, image != null, selection);
                    }
                } catch (Throwable e) {
                    try {
                        // The stream is flushed even when the request throws. If flushing also
                        // throws, that error replaces the request's error.
                        stream.flush();
                        failure = e;
                    } catch (Throwable closeError) {
                        failure = closeError;
                    }
                    break l2;
                }
                try {
                    stream.flush();

                    // An empty input is saved as "[图片]". A false return from saveTurn becomes a
                    // thrown error, so it ends in the failure result.
                    boolean saved = panel.history.saveTurn(session, input.length() == 0 ? "[图片]" : input, reply, tag, isRetry, new d1.ActionCallable(3, stream));
                    if (!saved) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Only a reply that was also saved gives (true, false, reply).
                    outcome = new kotlin.Triple(Boolean.TRUE, Boolean.FALSE, reply);
                    break l1;
                } catch (Throwable e) {
                    failure = e;
                }
            }
            // Every break to l2 lands here, and the captured throwable becomes the result.
            outcome = a.a_2.k(failure);
        }
        return new c1.e_2(outcome);
    }
}
