/*
 * Applies one wrong answer to the JSON quiz state passed to invoke, and writes every change into
 * that same object. It first works out how many new-question retries remain. It then logs the
 * mistake overall and for today, and updates answer history, the retry map, the round mistake
 * count, the cooldown and any penalty. When retries run out, or the question goes back into the
 * bank, it reorders the bank and calls the session to advance or finish the round. Apart from the
 * state itself, results reach the caller through the four Ref holders given to the constructor.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.LongRef;

/**
 * Applies one wrong answer to the loaded state and records the round's follow-up path.
 */
public final class AnswerRecorder implements kotlin.jvm.functions.Function1 {
    public final LorreVel session;
    public final QuizQuestion question;
    public final GateSettings settings;
    public final int retryCount;
    public final LocalDate today;
    public final String category;
    public final String subject;
    public final boolean retriesEnabled;
    /**
     * Set to the result of applyQuotaAdjustment only in "deduct" penalty mode; left unchanged
     * otherwise.
     */
    public final LongRef deductHolder;
    /**
     * Set to the block length in milliseconds only in "accumulate" or "fixed" penalty mode.
     */
    public final LongRef penaltyHolder;
    /**
     * Compared with question by equality; a match means this answer closes the round and triggers
     * afterAnswer or advanceToNextPending.
     */
    public final QuizQuestion lastQuestion;
    /**
     * Set true when the question is finished for this round, and left untouched on paths that
     * finish nothing.
     */
    public final BooleanRef completedFlag;
    public final boolean deferredEnabled;
    /**
     * Set true only when the question was moved back into the bank for re-answering.
     */
    public final BooleanRef queuedFlag;

    public AnswerRecorder(LorreVel session, QuizQuestion question, GateSettings settings, int retryCount,
                          LocalDate today, String category, String subject, boolean retriesEnabled,
                          LongRef deductHolder, LongRef penaltyHolder, QuizQuestion lastQuestion,
                          BooleanRef completedFlag, boolean deferredEnabled, BooleanRef queuedFlag) {
        this.session = session;
        this.question = question;
        this.settings = settings;
        this.retryCount = retryCount;
        this.today = today;
        this.category = category;
        this.subject = subject;
        this.retriesEnabled = retriesEnabled;
        this.deductHolder = deductHolder;
        this.penaltyHolder = penaltyHolder;
        this.lastQuestion = lastQuestion;
        this.completedFlag = completedFlag;
        this.deferredEnabled = deferredEnabled;
        this.queuedFlag = queuedFlag;
    }

    @Override
    public final Object invoke(Object object) {
        try {
            // The argument must be a JSONObject; any other type throws ClassCastException, which
            // is rethrown unchanged.
            JSONObject state = (JSONObject) object;
            QuizQuestion question = this.question;
            boolean inQuiz = LorreVel.containsQuestion(state, question);
            Set<String> correct = GateHelpers.stringSet("correctQuestionIds", state);
            // A question already marked correct in this quiz counts as wasCorrect: it gets no
            // retry count and is not added to the wrong set.
            boolean wasCorrect = correct.contains(question.id) && inQuiz;
            Set<String> wrong = GateHelpers.stringSet("wrongQuestionIds", state);
            Integer combined = LorreVel.getRetryRemaining(question.id, state);
            GateSettings settings = this.settings;
            int retryCount = this.retryCount;
            // Example with retryCount 3: on the first wrong answer to a fresh question in NEW
            // unlock mode, with no origin mistake and no reanswer count, remaining is 3. The next
            // wrong answer finds the stored 3 and yields 2, and so on down to 0. Null means no
            // retry tracking applies.
            Integer remaining = (!inQuiz || wasCorrect) ? null
                    : (combined != null && combined > 0) ? Integer.valueOf(combined - 1)
                    : (!wrong.contains(question.id) && settings.allowEarlyAnswers && settings.playUnlock == UnlockMode.NEW
                            && question.originMistakeId.length() == 0 && LorreVel.getReanswerCount(question.id, state) == null)
                            ? Integer.valueOf(retryCount) : null;
            // A remaining value of 0 means the last retry has just been used, so nothing is queued
            // for retry.
            boolean retryQueued = remaining != null && remaining > 0;
            long now = ((Number) session.clock.invoke()).longValue();
            // The mistake is logged twice, once in the overall state and once in today's dated
            // mistakes object, using the same timestamp.
            GateHelpers.recordMistake(state, question, now, wasCorrect);
            JSONObject dated = LorreVel.getDatedMistakes(today, state, true);
            GateHelpers.recordMistake(dated, question, now, wasCorrect);
            if (!wasCorrect && inQuiz) {
                wrong = GateHelpers.stringSet("wrongQuestionIds", state);
                state.put("wrongQuestionIds", new JSONArray(d1.k_2.u0(d1.b0_2.c0(wrong, question.id))));
            }
            LorreVel.recordAnswerHistory(today, state, false);
            if (session.isStudyAnalysisEnabled()) {
                Dialogs.recordAnswer(state, today, question, category, "wrong", subject);
            }
            // Bank deferral is used only when no retry is queued, the question is in the quiz and
            // was not already correct, and either bank auto-review is on or the question already
            // has a reanswer count.
            boolean canDeferBank = !retryQueued && inQuiz && !wasCorrect && (state.optBoolean("bankAutoReviewMistakes") || LorreVel.getReanswerCount(question.id, state) != null);
            // With deferral, the question's retry entry is dropped so the bank handles it;
            // otherwise the new remaining count is stored and read back as combined on the next
            // wrong answer.
            if (remaining != null) {
                if (canDeferBank) {
                    JSONObject retryMap = state.optJSONObject("newQuestionRetryRemaining");
                    if (retryMap != null) {
                        retryMap.remove(question.id);
                    }
                } else {
                    JSONObject retryMap = state.optJSONObject("newQuestionRetryRemaining");
                    if (retryMap == null) {
                        retryMap = new JSONObject();
                        state.put("newQuestionRetryRemaining", retryMap);
                    }
                    retryMap.put(question.id, remaining.intValue());
                }
            }
            // The round's mistake count is capped at Integer.MAX_VALUE so that it always fits in
            // an int.
            long mistakes = state.optLong("roundMistakes") + 1;
            if (mistakes > 2147483647L) {
                mistakes = 2147483647L;
            }
            // A fresh clock reading sets a cooldown 3000 ms ahead, and removing answerRewardStreak
            // resets the streak after any wrong answer.
            state.put("cooldownUntil", ((Number) session.clock.invoke()).longValue() + 3000).put("roundMistakes", mistakes);
            state.remove("answerRewardStreak");
            String penaltyMode = settings.penaltyMode;
            boolean penaltyActive = settings.penaltyEnabled && !Intrinsics.areEqual(penaltyMode, "none");
            int roundSize = settings.roundSize;
            // Per-question attempt counts are kept only when retries or a penalty can use them.
            if (retriesEnabled || penaltyActive) {
                JSONObject questionRetries = state.optJSONObject("questionRetries");
                if (questionRetries == null) {
                    questionRetries = new JSONObject();
                    state.put("questionRetries", questionRetries);
                }
                long attempts = questionRetries.optLong(question.id) + 1;
                if (attempts > 2147483648L) {
                    attempts = 2147483648L;
                }
                questionRetries.put(question.id, attempts);
                // in accumulate mode without retries the whole round's mistakes count
                long attempted = (!retriesEnabled && Intrinsics.areEqual(penaltyMode, "accumulate")) ? mistakes : attempts;
                // Example: retryCount 2, third wrong attempt gives over 1, which triggers the
                // penalty and, with retries on, the exhaustion handling below.
                long over = attempted - ((long) retryCount);
                if (penaltyActive && over > 0) {
                    switch (penaltyMode) {
                        case "deduct":
                            deductHolder.element = LorreVel.applyQuotaAdjustment(state, settings.dailyLimit, -settings.penaltyDeductMinutes);
                            break;
                        case "accumulate":
                        case "fixed": {
                            // Example in accumulate mode: penaltyMinutes 10 and over 3 give 600000
                            // × 3 = 1800000 ms. Any product is capped at 86400000, and the
                            // multiplier itself at 1440.
                            long blockMs = settings.penaltyMinutes * 60000L;
                            if (penaltyMode.equals("accumulate")) {
                                // at most one day, scaled by the excess attempts
                                if (blockMs > 86400000) {
                                    blockMs = 86400000;
                                }
                                blockMs *= over <= 1440 ? over : 1440L;
                                if (blockMs > 86400000) {
                                    blockMs = 86400000;
                                }
                            }
                            // The block is stored together with the session's elapsed clock and
                            // boot count read at the moment it starts.
                            state.put("penaltyRemaining", blockMs).put("penaltyElapsed", session.getElapsedClock()).put("penaltyBoot", session.getBootCount());
                            penaltyHolder.element = blockMs;
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Retries are exhausted here. The attempt counter is reset, and the question is
                // closed out as the round's last question or as a deferred question; otherwise it
                // stays open.
                if (remaining == null && !canDeferBank && retriesEnabled && over > 0) {
                    questionRetries.remove(question.id);
                    if (Intrinsics.areEqual(lastQuestion, question)) {
                        if (inQuiz) {
                            state.put("timedExhaustedIds", new JSONArray(d1.k_2.u0(d1.b0_2.c0(GateHelpers.stringSet("timedExhaustedIds", state), question.id))));
                        }
                        state.put("roundWrongCompleted", state.optInt("roundWrongCompleted") + 1);
                        session.afterAnswer(state, roundSize);
                        completedFlag.element = true;
                    } else if (deferredEnabled && GateHelpers.stringSet("deferredQuestionIds", state).contains(question.id)) {
                        if (inQuiz) {
                            state.put("timedExhaustedIds", new JSONArray(d1.b0_2.c0(GateHelpers.stringSet("timedExhaustedIds", state), question.id)));
                        }
                        LorreVel.removeDeferredId(session, state, question.id);
                        completedFlag.element = true;
                    }
                }
            }
            // Reached when the question goes into the bank, or when its last new-question retry
            // (remaining 0) was just used.
            if (canDeferBank || (remaining != null && remaining.intValue() == 0)) {
                boolean bankAdded;
                if (canDeferBank) {
                    JSONObject counts = state.optJSONObject("bankReanswerCounts");
                    if (counts == null) {
                        counts = new JSONObject();
                        state.put("bankReanswerCounts", counts);
                    }
                    Integer priorCountOpt = LorreVel.getReanswerCount(question.id, state);
                    // A missing count becomes -1, so the first re-answer is stored as 0.
                    int priorCount = priorCountOpt != null ? priorCountOpt.intValue() : -1;
                    counts.put(question.id, priorCount + 1);
                    // The limit is checked after the increment, so the reaching answer itself is
                    // not requeued.
                    if (!LorreVel.isReanswerLimitReached(question.id, state)) {
                        // reviewAdded grows only the first time the question enters the bank.
                        // getJSONObject throws JSONException if answerHistory has no entry for
                        // today.
                        if (priorCountOpt == null) {
                            JSONObject days = state.getJSONObject("answerHistory");
                            JSONObject todayStats = days.getJSONObject(today.toString());
                            long added = todayStats.optLong("reviewAdded") + 1;
                            if (added > 2147483647L) {
                                added = 2147483647L;
                            }
                            todayStats.put("reviewAdded", added);
                        }
                        Set<String> deferredIds = GateHelpers.stringSet("deferredQuestionIds", state);
                        // Keeps every other deferred id in order and moves this question's id to
                        // the end.
                        if (deferredIds.contains(question.id)) {
                            ArrayList<String> others = new ArrayList<>();
                            for (String id : deferredIds) {
                                if (!Intrinsics.areEqual(id, question.id)) {
                                    others.add(id);
                                }
                            }
                            state.put("deferredQuestionIds", new JSONArray(d1.k_2.t0(others, question.id)));
                        }
                        if (GateHelpers.stringSet("timedExhaustedIds", state).contains(question.id)) {
                            state.put("timedExhaustedIds", new JSONArray(d1.b0_2.Z(GateHelpers.stringSet("timedExhaustedIds", state), question.id)));
                        }
                        JSONArray questions = state.getJSONArray("questions");
                        // Linear search for the question's position in the bank; a question
                        // missing from the bank throws NoSuchElementException.
                        kotlin.collections.IntIterator indices = (kotlin.collections.IntIterator) i0.k_2.k0(0, questions.length()).iterator();
                        int index;
                        do {
                            if (!indices.hasNext()) {
                                throw new NoSuchElementException("Collection contains no element matching the predicate.");
                            }
                            index = indices.nextInt();
                        } while (!Intrinsics.areEqual(questions.getJSONObject(index).getString("id"), question.id));
                        // If the question is already last, the bank, revision and cursor stay
                        // unchanged.
                        if (index != questions.length() - 1) {
                            // moves the question to the end of the bank
                            questions.put(questions.remove(index));
                            // Indices shifted, so the revision is bumped and the cursor recomputed
                            // from the reordered bank.
                            long revision = state.getLong("revision") + 1;
                            state.put("revision", revision).put("cursor", LorreVel.firstUnansweredIndex(state, false));
                            JSONObject pending = state.optJSONObject("pending");
                            // A pending non-review item gets its new bank index stamped with the
                            // new revision; a pending id no longer found in the bank is left as it
                            // was.
                            if (pending != null && !Intrinsics.areEqual(pending.optString("source"), "review")) {
                                String pendingId = pending.optString("id");
                                Integer bankIndex = null;
                                kotlin.collections.IntIterator pendingIndices = (kotlin.collections.IntIterator) i0.k_2.k0(0, questions.length()).iterator();
                                while (pendingIndices.hasNext()) {
                                    Object candidate = pendingIndices.next();
                                    if (Intrinsics.areEqual(questions.getJSONObject(((Number) candidate).intValue()).getString("id"), pendingId)) {
                                        bankIndex = (Integer) candidate;
                                        break;
                                    }
                                }
                                if (bankIndex != null) {
                                    pending.put("bankRevision", revision).put("bankIndex", bankIndex.intValue());
                                }
                            }
                        }
                        bankAdded = true;
                    } else {
                        bankAdded = false;
                    }
                } else {
                    bankAdded = false;
                }
                queuedFlag.element = bankAdded;
                // On this path completion is always the inverse of queuing.
                completedFlag.element = !queuedFlag.element;
                boolean mergedAhead = state.optBoolean("mergedQuizActive");
                // For the last question, a queued question advances to the next pending item when
                // retries are off or a merged quiz is active. Every other case counts a wrong
                // completion (only with retries on and no merged quiz) and calls afterAnswer.
                if (Intrinsics.areEqual(lastQuestion, question)) {
                    if ((!retriesEnabled || mergedAhead) && queuedFlag.element) {
                        session.advanceToNextPending(state);
                    } else {
                        if (retriesEnabled && !mergedAhead) {
                            state.put("roundWrongCompleted", state.optInt("roundWrongCompleted") + 1);
                        }
                        session.afterAnswer(state, roundSize);
                    }
                } else if (!queuedFlag.element) {
                    LorreVel.removeDeferredId(session, state, question.id);
                    if (mergedAhead && GateHelpers.stringSet("deferredQuestionIds", state).isEmpty()) {
                        session.finishRound(state);
                    }
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including checked ones, without wrapping
            // it.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions such as JSONException unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
