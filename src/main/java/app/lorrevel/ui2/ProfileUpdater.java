/*
 * Seven edits of the quiz state JSONObject, chosen by mode, each run with that object as its
 * argument. Modes 0 and 3 stamp the owner's boot count and elapsed clock under pause or penalty
 * keys. Mode 1 drops deferrals and may reset the round, mode 2 clears the next-quiz delay and
 * advances to the next pending item, and mode 4 consumes the pending item and resets the round
 * unless a merged quiz is active. Mode 5 clears mistakes, today's dated mistakes and the review
 * queue, and any other mode carries the quota floor over. JSON checked exceptions escape unwrapped
 * through sneakyThrow.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Edits of the quiz state document, chosen by mode. Each edit receives the document and returns Unit.
 */
public final class ProfileUpdater implements Function1 {
    public final int mode;
    public final LorreVel owner;

    public ProfileUpdater(LorreVel lorreVel, int i) {
        this.mode = i;
        this.owner = lorreVel;
    }

    @Override
    public final Object invoke(Object doc) {
        try {
            JSONObject jSONObject = (JSONObject) doc;
            switch (this.mode) {
                case 0: {
                    Intrinsics.checkNotNullParameter(jSONObject, "it");
                    LorreVel owner = this.owner;
                    // Stores the boot count alongside the elapsed clock so the pause moment can be
                    // read back as a pair of values.
                    jSONObject.put("parentPauseBoot", owner.getBootCount()).put("parentPauseElapsed", owner.getElapsedClock());
                    break;
                }
                case 1: {
                    Intrinsics.checkNotNullParameter(jSONObject, "it");
                    jSONObject.remove("deferredQuestionIds");
                    // remove returns the old value, so the round resets only if the flag was
                    // stored as Boolean true, and the flag is cleared either way.
                    if (Intrinsics.areEqual(jSONObject.remove("mergedQuizActive"), Boolean.TRUE)) {
                        LorreVel.resetRoundNow(this.owner, jSONObject);
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    Intrinsics.checkNotNullParameter(jSONObject, "it");
                    jSONObject.remove("nextQuizDelay");
                    // The delay is removed before advancing, so advanceToNextPending sees a state
                    // without it.
                    this.owner.advanceToNextPending(jSONObject);
                    break;
                }
                case 3: {
                    Intrinsics.checkNotNullParameter(jSONObject, "it");
                    LorreVel owner = this.owner;
                    jSONObject.put("penaltyBoot", owner.getBootCount()).put("penaltyElapsed", owner.getElapsedClock());
                    break;
                }
                case 4:
                    Intrinsics.checkNotNullParameter(jSONObject, "it");
                    // optBoolean returns false when the key is missing, so a document without the
                    // flag is consumed and reset.
                    if (!jSONObject.optBoolean("mergedQuizActive")) {
                        // The pending entry is consumed before the round reset, so resetRoundNow
                        // works on the state after consumption.
                        LorreVel.consumePending(jSONObject);
                        LorreVel.resetRoundNow(this.owner, jSONObject);
                    }
                    return Unit.INSTANCE;
                case 5: {
                    Intrinsics.checkNotNullParameter(jSONObject, "it");
                    jSONObject.remove("mistakes");
                    JSONObject datedMistakes = jSONObject.optJSONObject("datedMistakes");
                    if (datedMistakes != null) {
                        // Only today's entry is removed, keyed by the current date's toString.
                        // Entries for other days stay.
                        datedMistakes.remove(this.owner.getCurrentDate().toString());
                    }
                    jSONObject.remove("reviewQueue");
                    JSONObject pending = jSONObject.optJSONObject("pending");
                    // The pending item is dropped, and the cooldown zeroed, only when its source
                    // is exactly "review". A missing pending object gives null and leaves both
                    // keys alone.
                    if (Intrinsics.areEqual(pending != null ? pending.optString("source") : null, "review")) {
                        jSONObject.remove("pending");
                        jSONObject.put("cooldownUntil", 0);
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    Intrinsics.checkNotNullParameter(jSONObject, "it");
                    // optLong gives 0 when quotaFloor is missing, so carryQuotaOver then receives
                    // 0.
                    long quotaFloor = jSONObject.optLong("quotaFloor");
                    this.owner.carryQuotaOver(jSONObject, quotaFloor);
                    // The overlay pause is removed only after the quota floor has been carried over.
                    jSONObject.remove("quizOverlayPause");
                    break;
                }
            }
            return Unit.INSTANCE;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // rethrows checked JSON exceptions unchanged from a method that declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
