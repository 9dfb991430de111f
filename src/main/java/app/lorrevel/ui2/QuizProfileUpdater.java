/*
 * Applies a quick-profile switch or edit to a JSON state object. It saves the outgoing settings
 * and quota, then loads the incoming profile's settings and today's quota into the top level.
 * Finally it compares the resulting settings with previousProfile to decide which progress keys to
 * drop and whether to skip the pending item. The value of requiresAllCorrect before and after is
 * part of that decision, so the first reading is taken before anything changes.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.Iterator;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class QuizProfileUpdater implements kotlin.jvm.functions.Function1 {
    public final LorreVel store;
    public final UsageSnapshot session;
    public final String profileId;
    public final String quickMode;
    public final GateSettings quickProfile;
    public final boolean firstRun;
    public final ManualRules manualRules;
    public final boolean manualCompletion;
    public final LocalDate date;
    public final GateSettings previousProfile;

    public QuizProfileUpdater(LorreVel store, UsageSnapshot session, String profileId, String quickMode, GateSettings quickProfile,
            boolean firstRun, ManualRules manualRules, boolean manualCompletion, LocalDate date,
            GateSettings previousProfile) {
        this.store = store;
        this.session = session;
        this.profileId = profileId;
        this.quickMode = quickMode;
        this.quickProfile = quickProfile;
        this.firstRun = firstRun;
        this.manualRules = manualRules;
        this.manualCompletion = manualCompletion;
        this.date = date;
        this.previousProfile = previousProfile;
    }

    @Override
    public final Object invoke(Object p1) {
        try {
            JSONObject it = (JSONObject) p1;
            store.carryQuotaOver(it, session.totalMillis);
            boolean requireAllCorrect = LorreVel.requiresAllCorrect(it);
            JSONObject quickProfiles = it.optJSONObject("quickProfiles");
            if (quickProfiles == null) {
                quickProfiles = new JSONObject();
                it.put("quickProfiles", quickProfiles);
            }
            // The profile being left is saved from the current top-level settings before they are
            // overwritten below.
            quickProfiles.put(profileId, GateHelpers.settingsOf(it).toJson());
            quickProfiles.put(quickMode, quickProfile.toJson());
            // Quota is swapped only on a real profile change: the outgoing amount is stored with
            // today's date, and the incoming one is restored only if it was stored today. For
            // example, leaving "a" with 15 and entering "b" saved yesterday with 10 sets
            // quotaAdjustment to 0, while "b" saved today gives 10.
            if (!Intrinsics.areEqual(profileId, quickMode)) {
                JSONObject profileQuota = it.optJSONObject("profileQuota");
                if (profileQuota == null) {
                    profileQuota = new JSONObject();
                    it.put("profileQuota", profileQuota);
                }
                profileQuota.put(profileId,
                        new JSONObject().put("day", store.getCurrentDate().toString())
                                .put("amount", it.optLong("quotaAdjustment")));
                JSONObject quota = profileQuota.optJSONObject(quickMode);
                it.put("quotaAdjustment", Intrinsics.areEqual(quota != null ? quota.optString("day") : null,
                        store.getCurrentDate().toString()) ? quota.optLong("amount") : 0L);
            }
            it.put("quickMode", quickMode);
            if (firstRun) it.put("firstRunMode", quickMode);
            JSONObject settingsJson = quickProfile.toJson();
            Iterator<String> keys = settingsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                it.put(key, settingsJson.get(key));
            }
            // Because this runs after the copy, the key is absent at top level whatever the
            // profile JSON held.
            it.remove("requireAllCorrect");
            if (manualRules != null) it.put("manualRules", manualRules.toJson());
            if (manualCompletion) it.put("manualCompletion", true);
            GateSettings activeProfile = LorreVel.settingsFor(it, date);
            // A profile change, or any change in reward streak, reward minutes, reward mode or
            // interval, resets the reward streak and the next-quiz delay.
            boolean proceduresDirty = !Intrinsics.areEqual(profileId, quickMode)
                    || activeProfile.rewardStreak != previousProfile.rewardStreak
                    || activeProfile.rewardMinutes != previousProfile.rewardMinutes
                    || !Intrinsics.areEqual(activeProfile.rewardMode, previousProfile.rewardMode)
                    || activeProfile.interval != previousProfile.interval;
            if (proceduresDirty) {
                it.remove("answerRewardStreak");
                it.remove("nextQuizDelay");
            }
            boolean allCorrectChanged = requireAllCorrect != LorreVel.requiresAllCorrect(it);
            // A profile change, a flipped all-correct requirement, or a change in allowed mistakes
            // or penalty settings clears the per-question retries.
            boolean rulesDirty = !Intrinsics.areEqual(profileId, quickMode)
                    || allCorrectChanged
                    || activeProfile.allowedMistakes != previousProfile.allowedMistakes
                    || !Intrinsics.areEqual(activeProfile.penaltyMode, previousProfile.penaltyMode)
                    || activeProfile.penaltyEnabled != previousProfile.penaltyEnabled;
            if (rulesDirty) {
                it.remove("questionRetries");
            }
            // Unlike the two checks above, a profile change alone does not skip the pending item;
            // only a change in the all-correct requirement, round size or playUnlock does.
            if (allCorrectChanged
                    || activeProfile.roundSize != previousProfile.roundSize
                    || activeProfile.playUnlock != previousProfile.playUnlock)
                store.skipPendingAndAdvance(it);
            return kotlin.Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
