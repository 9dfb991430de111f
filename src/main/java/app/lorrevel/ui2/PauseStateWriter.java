/*
 * Writes a remaining time into a JSON object together with the current elapsed clock and boot
 * count from LorreVel, so the value is stored with the clock reading and boot count it was taken
 * at. Variant 0 uses the parentPause keys, and any other value uses the penalty keys.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PauseStateWriter implements Function1 {
    public final int variant;
    public final long $remaining;
    public final LorreVel $state;

    public PauseStateWriter(long j, LorreVel lorreVel, int i) {
        this.variant = i;
        this.$remaining = j;
        this.$state = lorreVel;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.variant) {
                case 0:
                    JSONObject json = (JSONObject) obj;
                    // A null JSON object fails this check before any key is written.
                    Intrinsics.checkNotNullParameter(json, "it");
                    json.put("parentPauseRemaining", this.$remaining).put("parentPauseElapsed", this.$state.getElapsedClock()).put("parentPauseBoot", this.$state.getBootCount());
                    return Unit.INSTANCE;
                default:
                    JSONObject json2 = (JSONObject) obj;
                    Intrinsics.checkNotNullParameter(json2, "it");
                    json2.put("penaltyRemaining", this.$remaining).put("penaltyElapsed", this.$state.getElapsedClock()).put("penaltyBoot", this.$state.getBootCount());
                    return Unit.INSTANCE;
            }
        } catch (Throwable undeclared) {
            // A JSONException thrown by put is a checked exception, and rethrow lets it leave
            // invoke unwrapped.
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
