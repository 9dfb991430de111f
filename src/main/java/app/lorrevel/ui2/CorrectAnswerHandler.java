/*
 * Applied to a quiz state JSON object after a correct answer, it updates that object in place and
 * reports reward grants through two LongRef holders the caller passes in. It rewrites the correct
 * and wrong id arrays for the question, records the answer on the state and on the dated mistakes,
 * and clears the question's retry counters. It then advances or pays out the answer reward streak.
 * Finally it either counts the answer toward the round or, in merge mode, drops the question from
 * the deferred list. Any JSONException is rethrown unchecked so it fits the Function1 signature.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class CorrectAnswerHandler implements kotlin.jvm.functions.Function1 {
    public final LorreVel session;
    public final QuizQuestion settings;
    public final LocalDate date;
    public final String deviceId;
    public final String quizId;
    public final GateSettings retryPolicy;
    /**
     * Set only when the reward mode "extend" pays out; otherwise it keeps whatever value the
     * caller gave it.
     */
    public final kotlin.jvm.internal.Ref.LongRef clock;
    /**
     * Set only when the reward mode "delay" pays out, to the milliseconds actually added to
     * nextQuizDelay after the cap.
     */
    public final kotlin.jvm.internal.Ref.LongRef delayHolder;
    /**
     * Together with previousSettings, this picks the ending: the plain round path runs unless
     * merging is on and the settings differ from previousSettings.
     */
    public final boolean mergeEnabled;
    public final QuizQuestion previousSettings;

    public CorrectAnswerHandler(LorreVel session, QuizQuestion settings, LocalDate date, String deviceId, String quizId, GateSettings retryPolicy, kotlin.jvm.internal.Ref.LongRef clock, kotlin.jvm.internal.Ref.LongRef delayHolder, boolean mergeEnabled, QuizQuestion previousSettings) {
        this.session = session;
        this.settings = settings;
        this.date = date;
        this.deviceId = deviceId;
        this.quizId = quizId;
        this.retryPolicy = retryPolicy;
        this.clock = clock;
        this.delayHolder = delayHolder;
        this.mergeEnabled = mergeEnabled;
        this.previousSettings = previousSettings;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            String questionId = this.settings.id;
            Intrinsics.checkNotNullParameter(jSONObject, "it");
            boolean matchesOrigin = true;
            // The id arrays are rewritten only when the state holds this question, and both are
            // rebuilt from their current sets and the question id.
            if (LorreVel.containsQuestion(jSONObject, this.settings)) {
                jSONObject.put("correctQuestionIds", new JSONArray(d1.k_2.u0(d1.b0_2.c0(GateHelpers.stringSet("correctQuestionIds", jSONObject), questionId))));
                jSONObject.put("wrongQuestionIds", new JSONArray(d1.k_2.u0(d1.b0_2.Z(GateHelpers.stringSet("wrongQuestionIds", jSONObject), questionId))));
            }
            // One timestamp from the session clock is used for both recordCorrect calls, so the
            // state and the dated mistakes get the same time.
            long now = ((Number) this.session.clock.invoke()).longValue();

            JSONObject jSONObject3 = LorreVel.autoReviewLinksOf(jSONObject);
            // matchesOrigin turns false only when an auto-review link exists under the origin
            // mistake id and names another question; a missing or empty link keeps it true.
            String optString = jSONObject3.optString(this.settings.originMistakeId);
            Intrinsics.checkNotNull(optString);
            if (optString.length() != 0 && !optString.equals(questionId)) {
                matchesOrigin = false;
            }
            GateHelpers.recordCorrect(jSONObject, this.settings, now, matchesOrigin);

            GateHelpers.recordCorrect(LorreVel.getDatedMistakes(this.date, jSONObject, false), this.settings, now, matchesOrigin);

            LorreVel.recordAnswerHistory(this.date, jSONObject, true);
            if (this.session.isStudyAnalysisEnabled()) {
                Dialogs.recordAnswer(jSONObject, this.date, this.settings, this.deviceId, "correct", this.quizId);
            }

            // Retry counters for this question are dropped from each of the three maps that
            // exists; a missing map is skipped.
            JSONObject optJSONObject = jSONObject.optJSONObject("questionRetries");
            if (optJSONObject != null) {
                optJSONObject.remove(questionId);
            }
            JSONObject optJSONObject2 = jSONObject.optJSONObject("newQuestionRetryRemaining");
            if (optJSONObject2 != null) {
                optJSONObject2.remove(questionId);
            }
            JSONObject optJSONObject3 = jSONObject.optJSONObject("autoReviewRetries");
            if (optJSONObject3 != null) {
                optJSONObject3.remove(questionId);
            }

            // Example: with rewardStreak 3, a stored streak of 2 becomes 3, which pays out and
            // clears the streak, while a stored 1 just becomes 2 and is saved.
            if (this.retryPolicy.rewardEnabled && !Intrinsics.areEqual(this.retryPolicy.rewardMode, "none")) {
                long optLong = jSONObject.optLong("answerRewardStreak") + 1;
                if (optLong >= this.retryPolicy.rewardStreak) {
                    if (Intrinsics.areEqual(this.retryPolicy.rewardMode, "extend")) {
                        GateSettings repo1 = this.retryPolicy;
                        // clock.element receives the new allowance for the caller.
                        this.clock.element = LorreVel.applyQuotaAdjustment(jSONObject, repo1.dailyLimit, repo1.rewardMinutes);
                    } else if (Intrinsics.areEqual(this.retryPolicy.rewardMode, "delay") && this.retryPolicy.interval != -1) {
                        GateSettings repo2 = this.retryPolicy;
                        long optLong2 = jSONObject.optLong("nextQuizDelay");
                        // Example: rewardMinutes 5 and a stored delay of 1000 give 301000, and
                        // delayHolder gets 300000; once the cap applies, delayHolder gets only the
                        // part below it.
                        long delayed = (repo2.rewardMinutes * 60000L) + optLong2;
                        if (delayed > 576460752303423487L) {
                            delayed = 576460752303423487L;
                        }
                        jSONObject.put("nextQuizDelay", delayed);
                        this.delayHolder.element = delayed - optLong2;
                    }
                    // The streak resets once the target is reached, even in delay mode when
                    // interval is -1 and nothing is granted.
                    jSONObject.remove("answerRewardStreak");
                } else {
                    jSONObject.put("answerRewardStreak", optLong);
                }
            }
            // Only this path increments roundCorrect and calls afterAnswer with the round size;
            // the merge path leaves roundCorrect alone.
            if (!this.mergeEnabled || this.settings.equals(this.previousSettings)) {
                jSONObject.put("roundCorrect", jSONObject.optInt("roundCorrect") + 1).put("cooldownUntil", 0);
                this.session.afterAnswer(jSONObject, this.retryPolicy.roundSize);
                return kotlin.Unit.INSTANCE;
            }
            LorreVel.removeDeferredId(this.session, jSONObject, questionId);
            // In merge mode the round finishes only when the merged quiz is active and no deferred
            // ids remain after this removal.
            if (jSONObject.optBoolean("mergedQuizActive") && GateHelpers.stringSet("deferredQuestionIds", jSONObject).isEmpty()) {
                this.session.finishRound(jSONObject);
            }
            jSONObject.put("cooldownUntil", 0);

            return kotlin.Unit.INSTANCE;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
