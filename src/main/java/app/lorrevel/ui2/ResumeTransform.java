/*
 * Edits a JSON state object in place to switch a session on or off. It keeps resume time, carried
 * quota and the phone monitoring flag consistent with the change, and it increments roundRevision
 * on every call.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ResumeTransform implements Function1 {
    public final boolean resumed;
    public final LorreVel session;
    public final long sinceMillis;
    public final long carriedMillis;
    public final boolean phoneMonitoring;

    public ResumeTransform(boolean resumed, LorreVel lorreVel, long sinceMillis, long carriedMillis, boolean phoneMonitoring) {
        this.resumed = resumed;
        this.session = lorreVel;
        this.sinceMillis = sinceMillis;
        this.carriedMillis = carriedMillis;
        this.phoneMonitoring = phoneMonitoring;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            JSONObject state = (JSONObject) obj;
            Intrinsics.checkNotNullParameter(state, "it");
            // enabled is read here before it is overwritten below, so resumeSince is set only on
            // an off-to-on change, using the session clock's time.
            if (this.resumed && !state.getBoolean("enabled")) {
                state.put("resumeSince", ((Number) this.session.clock.invoke()).longValue());
            }
            this.session.carryQuotaOver(state, this.sinceMillis);
            // On an on-to-off change, carriedMillis is stored with negative values clamped to 0,
            // so -500 becomes 0.
            if (!this.resumed && state.getBoolean("enabled")) {
                long carried = this.carriedMillis;
                state.put("carriedMillis", carried < 0 ? 0L : carried);
            }
            state.put("enabled", this.resumed);
            if (this.resumed && this.phoneMonitoring) {
                state.put("phoneMonitoring", true);
            } else {
                state.remove("phoneMonitoring");
            }
            // A missing roundRevision counts as 0, so the first call writes 1.
            state.put("roundRevision", state.optLong("roundRevision") + 1);
            return Unit.INSTANCE;
        } catch (Throwable undeclared) {
            // A JSONException from getBoolean on a missing enabled key, or from put, reaches the
            // caller unwrapped.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
