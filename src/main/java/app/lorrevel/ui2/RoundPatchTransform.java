/*
 * Function applied to a JSONObject that patches it in place and returns Unit. It stores the
 * deferred question ids, marks the merged quiz active and drops nextQuizDelay. It may also mark
 * the round choice accepted. When d1.k_2.e0 is false for the id set and userId, it removes pending
 * and lets the store advance to the next pending entry. Checked JSON exceptions leave unwrapped
 * through sneakyThrow.
 */
package app.lorrevel.ui2;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class RoundPatchTransform implements kotlin.jvm.functions.Function1 {
    public final LorreVel store;

    public final Set questionIds;
    public final Long roundIndex;
    public final String userId;
    public final boolean requireZeroRound;

    public RoundPatchTransform(Set questionIds, boolean requireZeroRound, Long roundIndex, String userId, LorreVel store) {
        this.questionIds = questionIds;
        this.requireZeroRound = requireZeroRound;
        this.roundIndex = roundIndex;
        this.userId = userId;
        this.store = store;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject jSONObject = (JSONObject) obj;
            Intrinsics.checkNotNullParameter(jSONObject, "it");
            // The array is built from the set, so the stored order follows the set's iteration
            // order.
            jSONObject.put("deferredQuestionIds", new JSONArray(this.questionIds))
                    .put("mergedQuizActive", true)
                    .remove("nextQuizDelay");
            // With requireZeroRound false the flag is always set. With it true, the flag is set
            // only for a round index of exactly 0, so a null index or a value such as 2 leaves the
            // object unchanged.
            if (this.requireZeroRound) {
                Long l = this.roundIndex;
                if (l != null && l.longValue() == 0) {
                    jSONObject.put("acceptedRoundChoice", true);
                }
            } else {
                jSONObject.put("acceptedRoundChoice", true);
            }
            if (!d1.k_2.e0(this.questionIds, this.userId)) {
                jSONObject.remove("pending");
                this.store.advanceToNextPending(jSONObject);
            }
            return kotlin.Unit.INSTANCE;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows checked exceptions unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable leaves as is and
        // nothing is ever returned. The RuntimeException return type only lets callers write
        // throw.
        throw (T) thrown;
    }
}
