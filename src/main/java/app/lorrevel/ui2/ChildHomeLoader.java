/*
 * Coroutine body that builds the data for the child home screen. Under the LorreVel lock it turns
 * every dated question bank into a LearningDay holding one LearningLevel per question, with retry
 * state, answer status and flags taken from the bank. It then reads the current date and the
 * quiz-active flag and packs them with the days into a Triple. It returns that Triple paired with
 * the pending question id when $showPending is set.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.ChildHomeActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import a.a_2;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlinx.coroutines.CoroutineScope;

public final class ChildHomeLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ChildHomeActivity $activity;
    public final boolean $showPending;

    public ChildHomeLoader(ChildHomeActivity childHomeActivity, boolean z, Continuation continuation) {
        super(2, continuation);
        this.$activity = childHomeActivity;
        this.$showPending = z;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ChildHomeLoader(this.$activity, this.$showPending, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ChildHomeLoader) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            a_2.V(obj);
            LorreVel lorreVel = this.$activity.lorreVel();
            ArrayList days;
            // All dates, banks and statuses are read under one LorreVel lock, so they come from a
            // single consistent state.
            synchronized (lorreVel) {
                LocalDate currentDate = lorreVel.getCurrentDate();
                Intrinsics.checkNotNull(currentDate);
                // Called before datedBanks is read, so any bank it adds for the current date
                // appears among the keys read below.
                lorreVel.ensureBankFor(currentDate);
                JSONObject datedBanks = lorreVel.state.optJSONObject("datedBanks");
                Iterable dates = null;
                if (datedBanks != null) {
                    Iterator<String> iterator = datedBanks.keys();
                    if (iterator != null) {
                        dates = x1.k_2.t0(x1.k_2.n0(x1.k_2.m0(iterator), LocalDateParser.parser));
                    }
                }
                if (dates == null) {
                    dates = d1.u.a;
                }
                ArrayList arrayList = new ArrayList();
                Iterator it = dates.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    // Dates are split around the current date: this list takes those on or after
                    // it, the next loop takes those strictly before it, and both parts are
                    // combined into ordered.
                    if (((LocalDate) next).compareTo(currentDate) >= 0) {
                        arrayList.add(next);
                    }
                }
                List upcoming = d1.k_2.u0(d1.k_2.f0(d1.k_2.t0(arrayList, currentDate)));
                ArrayList arrayList2 = new ArrayList();
                for (Object obj2 : dates) {
                    if (((LocalDate) obj2).compareTo(currentDate) < 0) {
                        arrayList2.add(obj2);
                    }
                }
                ArrayList ordered = d1.k_2.s0(upcoming, d1.k_2.v0(arrayList2, f1.b_2.c));
                days = new ArrayList(d1.l_2.Z(ordered));
                Iterator it2 = ordered.iterator();
                while (it2.hasNext()) {
                    LocalDate date = (LocalDate) it2.next();
                    Intrinsics.checkNotNull(date);
                    JSONObject bank = lorreVel.getBankForDay(date);
                    JSONArray questions = bank.optJSONArray("questions");
                    if (questions == null) {
                        questions = new JSONArray();
                    }
                    Set correctIds = GateHelpers.stringSet("correctQuestionIds", bank);
                    JSONObject retryIds = LorreVel.autoReviewLinksOf(bank);
                    // The next question to answer comes from activeQuestionIndex for the current
                    // date and from the first unanswered index on other days.
                    int readyIndex = date.equals(currentDate) ? lorreVel.activeQuestionIndex(bank) : LorreVel.firstUnansweredIndex(bank, true);
                    IntRange indices = i0.k_2.k0(0, questions.length());
                    ArrayList levels = new ArrayList(d1.l_2.Z(indices));
                    Iterator it3 = indices.iterator();
                    while (((IntIterator) it3).hasNext()) {
                        int index = ((IntIterator) it3).nextInt();
                        JSONObject question = questions.getJSONObject(index);
                        String string = question.getString("id");
                        // optString returns an empty string for a question with no auto-review
                        // link, and that is turned into null so such questions get no request
                        // state.
                        String retryId = retryIds.optString(string);
                        Intrinsics.checkNotNull(retryId);
                        if (retryId.length() <= 0) {
                            retryId = null;
                        }
                        // A linked retry question is DONE once its id is among the correct ids,
                        // otherwise PENDING.
                        RequestState requestState = retryId != null ? correctIds.contains(retryId) ? RequestState.DONE : RequestState.PENDING : null;
                        Intrinsics.checkNotNull(string);
                        QuestionStatus status;
                        // Only questions with a reanswer count get a status; others get null. The
                        // checks run in order: CORRECT, then EXHAUSTED, then READY, else WAITING.
                        // For example, a wrong question at readyIndex on a past day is READY,
                        // while the same question on the current date is READY only if
                        // canSubmit(true) holds.
                        if (LorreVel.getReanswerCount(string, bank) != null) {
                            if (correctIds.contains(string)) {
                                status = QuestionStatus.CORRECT;
                            } else if (LorreVel.isReanswerLimitReached(string, bank)) {
                                status = QuestionStatus.EXHAUSTED;
                            } else if (index == readyIndex && (!date.equals(currentDate) || lorreVel.canSubmit(true))) {
                                status = QuestionStatus.READY;
                            } else {
                                status = QuestionStatus.WAITING;
                            }
                        } else {
                            status = null;
                        }
                        // correct is recorded separately from status, so it is set even for
                        // questions whose status is null.
                        boolean correct = correctIds.contains(string);
                        String originMistakeId = question.optString("originMistakeId");
                        Intrinsics.checkNotNullExpressionValue(originMistakeId, "optString(...)");
                        boolean z = !y1.i_2.q0(originMistakeId);
                        levels.add(new LearningLevel(string, correct, z, requestState, status, LorreVel.isBankRetryExhausted(string, bank)));
                    }
                    days.add(new LearningDay(date, levels));
                }
            }
            // These two values are fetched after the lock is released, each by its own call.
            LocalDate today = this.$activity.lorreVel().getCurrentDate();
            Boolean quizActive = this.$activity.lorreVel().isQuizActive();
            Triple triple = new Triple(days, today, quizActive);
            String pendingId;
            QuizQuestion pendingQuestion;
            // The pending question is looked up only when $showPending is set; otherwise pendingId
            // stays null.
            if (this.$showPending && (pendingQuestion = this.$activity.lorreVel().getPendingQuestion()) != null) {
                pendingId = pendingQuestion.id;
            } else {
                pendingId = null;
            }
            return new Pair(triple, pendingId);
        } catch (Throwable undeclared) {
            // Any exception, checked or not, leaves invokeSuspend unchanged through rethrow.
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
