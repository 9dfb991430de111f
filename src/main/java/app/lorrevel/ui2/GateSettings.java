/*
 * Holds seventeen final settings values as one value object. The three-argument constructor fills
 * defaults chosen by a bit mask, copy builds a changed instance using a keep mask, validate
 * enforces ranges and the allowed mode strings, and toJson writes every field under its own name.
 * equals compares all seventeen fields, so instances with the same values count as equal.
 */
package app.lorrevel.ui2;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class GateSettings {
    public final int interval;
    public final int roundSize;
    public final int dailyLimit;
    public final int allowedMistakes;
    public final String penaltyMode;
    public final int penaltyMinutes;
    public final boolean answerDuringPenalty;
    public final boolean allowEarlyAnswers;
    public final UnlockMode playUnlock;
    public final boolean rewardEnabled;
    public final int rewardStreak;
    public final String rewardMode;
    public final int rewardMinutes;
    public final boolean penaltyEnabled;
    public final int penaltyDeductMinutes;
    public final boolean allowDeferredAnswers;
    public final int dailyDeferrals;

    public GateSettings(
            int interval,
            int roundSize,
            int dailyLimit,
            int allowedMistakes,
            String penaltyMode,
            int penaltyMinutes,
            boolean answerDuringPenalty,
            boolean allowEarlyAnswers,
            UnlockMode playUnlock,
            boolean rewardEnabled,
            int rewardStreak,
            String rewardMode,
            int rewardMinutes,
            boolean penaltyEnabled,
            int penaltyDeductMinutes,
            boolean allowDeferredAnswers,
            int dailyDeferrals) {
        this.interval = interval;
        this.roundSize = roundSize;
        this.dailyLimit = dailyLimit;
        this.allowedMistakes = allowedMistakes;
        this.penaltyMode = penaltyMode;
        this.penaltyMinutes = penaltyMinutes;
        this.answerDuringPenalty = answerDuringPenalty;
        this.allowEarlyAnswers = allowEarlyAnswers;
        this.playUnlock = playUnlock;
        this.rewardEnabled = rewardEnabled;
        this.rewardStreak = rewardStreak;
        this.rewardMode = rewardMode;
        this.rewardMinutes = rewardMinutes;
        this.penaltyEnabled = penaltyEnabled;
        this.penaltyDeductMinutes = penaltyDeductMinutes;
        this.allowDeferredAnswers = allowDeferredAnswers;
        this.dailyDeferrals = dailyDeferrals;
    }

    // Bits in defaultsMask switch single fields to their alternative defaults.
    public GateSettings(int interval, int dailyLimit, int defaultsMask) {
        // Bit n of defaultsMask corresponds to the n-th field in the primary constructor's order,
        // the same bits copy uses. With mask 0 the result is roundSize 1, allowedMistakes 0,
        // penaltyMode "none", penaltyMinutes 5, early answers allowed, playUnlock ALL, reward
        // enabled with streak 1 in "extend" mode for 5 minutes, penaltyEnabled false,
        // penaltyDeductMinutes 1, deferrals off and dailyDeferrals 3. For example, mask 0x1020
        // lowers penaltyMinutes and rewardMinutes to 1. Every mask gives values that pass
        // validate, as long as interval and dailyLimit are in range.
        this(interval, 1, dailyLimit, 0, "none", (defaultsMask & 0x20) != 0 ? 1 : 5, false,
                (defaultsMask & 0x80) == 0, UnlockMode.ALL, (defaultsMask & 0x200) == 0, 1,
                (defaultsMask & 0x800) != 0 ? "none" : "extend", (defaultsMask & 0x1000) != 0 ? 1 : 5,
                (defaultsMask & 0x2000) != 0 ? !Intrinsics.areEqual("none", "none") : false, 1, false, 3);
    }

    // Each bit set in keepMask keeps the source's value for that field.
    public static GateSettings copy(
            GateSettings source,
            int interval,
            int roundSize,
            int dailyLimit,
            int allowedMistakes,
            String penaltyMode,
            int penaltyMinutes,
            boolean allowEarlyAnswers,
            UnlockMode playUnlock,
            boolean rewardEnabled,
            int rewardStreak,
            String rewardMode,
            int rewardMinutes,
            boolean penaltyEnabled,
            int penaltyDeductMinutes,
            boolean allowDeferredAnswers,
            int dailyDeferrals,
            int keepMask) {
        // answerDuringPenalty has no parameter and always comes from source, so bit 0x40, its
        // slot, has no effect. Example: keepMask 0x1FFBF (bits 0 to 16 except 0x40) keeps every
        // field and yields an instance equal to source, while 0x1FFBB takes only dailyLimit from
        // the arguments. copy does not call validate.
        return new GateSettings(
                (keepMask & 0x1) != 0 ? source.interval : interval,
                (keepMask & 0x2) != 0 ? source.roundSize : roundSize,
                (keepMask & 0x4) != 0 ? source.dailyLimit : dailyLimit,
                (keepMask & 0x8) != 0 ? source.allowedMistakes : allowedMistakes,
                (keepMask & 0x10) != 0 ? source.penaltyMode : penaltyMode,
                (keepMask & 0x20) != 0 ? source.penaltyMinutes : penaltyMinutes,
                source.answerDuringPenalty,
                (keepMask & 0x80) != 0 ? source.allowEarlyAnswers : allowEarlyAnswers,
                (keepMask & 0x100) != 0 ? source.playUnlock : playUnlock,
                (keepMask & 0x200) != 0 ? source.rewardEnabled : rewardEnabled,
                (keepMask & 0x400) != 0 ? source.rewardStreak : rewardStreak,
                (keepMask & 0x800) != 0 ? source.rewardMode : rewardMode,
                (keepMask & 0x1000) != 0 ? source.rewardMinutes : rewardMinutes,
                (keepMask & 0x2000) != 0 ? source.penaltyEnabled : penaltyEnabled,
                (keepMask & 0x4000) != 0 ? source.penaltyDeductMinutes : penaltyDeductMinutes,
                (keepMask & 0x8000) != 0 ? source.allowDeferredAnswers : allowDeferredAnswers,
                (keepMask & 0x10000) != 0 ? source.dailyDeferrals : dailyDeferrals);
    }

    /**
     * playUnlock is written as its value field rather than its name. An org.json put with a null
     * value removes the key, so a null penaltyMode or rewardMode leaves that key out of the
     * output.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("interval", interval).put("roundSize", roundSize)
                .put("dailyLimit", dailyLimit).put("allowedMistakes", allowedMistakes)
                .put("penaltyMode", penaltyMode).put("penaltyMinutes", penaltyMinutes)
                .put("answerDuringPenalty", answerDuringPenalty).put("allowEarlyAnswers", allowEarlyAnswers)
                .put("playUnlock", playUnlock.value).put("rewardEnabled", rewardEnabled)
                .put("rewardStreak", rewardStreak).put("rewardMode", rewardMode)
                .put("rewardMinutes", rewardMinutes).put("penaltyEnabled", penaltyEnabled)
                .put("penaltyDeductMinutes", penaltyDeductMinutes)
                .put("allowDeferredAnswers", allowDeferredAnswers).put("dailyDeferrals", dailyDeferrals);
    }

    /**
     * Checks run in this order, and the first failure throws IllegalArgumentException with its
     * message, so each call reports only one problem.
     */
    public final void validate() {
        // Accepts -1 and 0 through 720; 720 passes, and 721 or -2 throw.
        if (interval < -1 || interval >= 721) {
            throw new IllegalArgumentException("\u7b54\u9898\u95f4\u9694\u65f6\u95f4\u987b\u4e3a 0\u2013720 \u5206\u949f\uff0c\u6216\u9009\u62e9\u4e0d\u7b54\u9898");
        }
        // Accepts -1 and 0 through 1440, with the same shape as the interval check.
        if (dailyLimit < -1 || dailyLimit >= 1441) {
            throw new IllegalArgumentException("\u6bcf\u65e5\u603b\u65f6\u957f\u987b\u4e3a 0\u20131440 \u5206\u949f\uff0c\u6216\u9009\u62e9\u4e0d\u9650");
        }
        if (roundSize <= 0) {
            throw new IllegalArgumentException("\u6bcf\u8f6e\u51fa\u9898\u6570\u91cf\u81f3\u5c11\u4e3a 1");
        }
        // Must be positive even when allowDeferredAnswers is false, so a stored 0 fails.
        if (dailyDeferrals <= 0) {
            throw new IllegalArgumentException("\u53ef\u5ef6\u8fdf\u6b21\u6570\u987b\u4e3a\u6b63\u6574\u6570");
        }
        if (allowedMistakes < 0) {
            throw new IllegalArgumentException("\u5141\u8bb8\u91cd\u8bd5\u6b21\u6570\u4e0d\u80fd\u5c0f\u4e8e 0");
        }
        if (rewardStreak <= 0) {
            throw new IllegalArgumentException("\u8fde\u7eed\u7b54\u5bf9\u9898\u6570\u81f3\u5c11\u4e3a 1");
        }
        // The mode must match one of these strings exactly, case included, so "Extend" is
        // rejected.
        if (!d1.j_2.j0(new String[]{"none", "delay", "extend"}).contains(rewardMode)) {
            throw new IllegalArgumentException("\u5956\u52b1\u65b9\u5f0f\u65e0\u6548");
        }
        if (!d1.j_2.j0(new String[]{"none", "fixed", "deduct", "accumulate"}).contains(penaltyMode)) {
            throw new IllegalArgumentException("\u60e9\u7f5a\u65b9\u5f0f\u65e0\u6548");
        }
        // All three must be at least 1 even when their feature is off; for example, rewardMinutes
        // 0 fails even with rewardEnabled false.
        if (penaltyMinutes <= 0 || penaltyDeductMinutes <= 0 || rewardMinutes <= 0) {
            throw new IllegalArgumentException("\u65f6\u957f\u81f3\u5c11\u4e3a 1 \u5206\u949f");
        }
        // A value of true is always rejected, so any instance that passes validate has
        // answerDuringPenalty false.
        if (answerDuringPenalty) {
            throw new IllegalArgumentException("\u6682\u505c\u7ed3\u675f\u540e\u624d\u80fd\u7ee7\u7eed\u7b54\u9898");
        }
    }

    /**
     * The strings are compared with Intrinsics.areEqual, which tolerates nulls; playUnlock is
     * compared by reference.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GateSettings)) return false;
        GateSettings that = (GateSettings) other;
        return interval == that.interval
                && roundSize == that.roundSize
                && dailyLimit == that.dailyLimit
                && allowedMistakes == that.allowedMistakes
                && Intrinsics.areEqual(penaltyMode, that.penaltyMode)
                && penaltyMinutes == that.penaltyMinutes
                && answerDuringPenalty == that.answerDuringPenalty
                && allowEarlyAnswers == that.allowEarlyAnswers
                && playUnlock == that.playUnlock
                && rewardEnabled == that.rewardEnabled
                && rewardStreak == that.rewardStreak
                && Intrinsics.areEqual(rewardMode, that.rewardMode)
                && rewardMinutes == that.rewardMinutes
                && penaltyEnabled == that.penaltyEnabled
                && penaltyDeductMinutes == that.penaltyDeductMinutes
                && allowDeferredAnswers == that.allowDeferredAnswers
                && dailyDeferrals == that.dailyDeferrals;
    }

    @Override
    public final int hashCode() {
        // Must stay consistent with equals: a field added to equals needs a matching term here.
        int hash = Integer.hashCode(interval) * 31;
        hash = (Integer.hashCode(roundSize) + hash) * 31;
        hash = (Integer.hashCode(dailyLimit) + hash) * 31;
        hash = d1.c_2.a((Integer.hashCode(allowedMistakes) + hash) * 31, 31, penaltyMode);
        hash = d1.c_2.b(d1.c_2.b((Integer.hashCode(penaltyMinutes) + hash) * 31, 31, answerDuringPenalty), 31,
                allowEarlyAnswers);
        hash = d1.c_2.b((playUnlock.hashCode() + hash) * 31, 31, rewardEnabled);
        hash = d1.c_2.a((Integer.hashCode(rewardStreak) + hash) * 31, 31, rewardMode);
        hash = d1.c_2.b((Integer.hashCode(rewardMinutes) + hash) * 31, 31, penaltyEnabled);
        hash = d1.c_2.b((Integer.hashCode(penaltyDeductMinutes) + hash) * 31, 31, allowDeferredAnswers);
        return Integer.hashCode(dailyDeferrals) + hash;
    }

    @Override
    public final String toString() {
        return "GateSettings(interval=" + interval + ", roundSize=" + roundSize + ", dailyLimit=" + dailyLimit
                + ", allowedMistakes=" + allowedMistakes + ", penaltyMode=" + penaltyMode + ", penaltyMinutes="
                + penaltyMinutes + ", answerDuringPenalty=" + answerDuringPenalty + ", allowEarlyAnswers="
                + allowEarlyAnswers + ", playUnlock=" + playUnlock + ", rewardEnabled=" + rewardEnabled
                + ", rewardStreak=" + rewardStreak + ", rewardMode=" + rewardMode + ", rewardMinutes="
                + rewardMinutes + ", penaltyEnabled=" + penaltyEnabled + ", penaltyDeductMinutes="
                + penaltyDeductMinutes + ", allowDeferredAnswers=" + allowDeferredAnswers + ", dailyDeferrals="
                + dailyDeferrals + ")";
    }
}
