/*
 * Applies two bank settings to the JSON state object passed to invoke. When a pending item exists
 * and pendingUsesBank reports it as bank-backed, it asks the store to skip that item and advance.
 * It returns Unit, and checked exceptions from the JSON calls are rethrown unchanged through
 * sneakyThrow.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;

public final class BankSettingsUpdater implements kotlin.jvm.functions.Function1 {
    public final boolean autoReviewMistakes;
    public final int reanswerLimit;
    public final LorreVel store;

    public BankSettingsUpdater(boolean autoReviewMistakes, int reanswerLimit, LorreVel store) {
        this.autoReviewMistakes = autoReviewMistakes;
        this.reanswerLimit = reanswerLimit;
        this.store = store;
    }

    @Override
    public final Object invoke(Object p1) {
        try {
            JSONObject it = (JSONObject) p1;
            it.put("bankAutoReviewMistakes", autoReviewMistakes).put("bankReanswerLimit", reanswerLimit);
            JSONObject pendingObj = it.optJSONObject("pending");
            // optString returns an empty string rather than null when "id" is absent, so pendingId
            // is null only when there is no "pending" object at all.
            String pendingId = pendingObj != null ? pendingObj.optString("id") : null;
            if (pendingId != null && LorreVel.pendingUsesBank(pendingId, it)) {
                store.skipPendingAndAdvance(it);
            }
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
