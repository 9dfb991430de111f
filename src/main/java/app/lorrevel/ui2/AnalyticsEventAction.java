/*
 * Records one usage event for an account. Called with an owner string and a millisecond time, it
 * builds a JSON event from the fields captured at construction and passes it to the tracker
 * store's addEventIfNew.
 */
package app.lorrevel.ui2;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class AnalyticsEventAction implements kotlin.jvm.functions.Function2 {
    public final UsageTracker tracker;
    public final String kind;
    public final String id;
    public final String question;
    public final String item;
    public final QuestionContent versionInfo;

    public AnalyticsEventAction(UsageTracker usageTracker, String str, String str2, String str3, String str4, QuestionContent questionContent) {
        this.tracker = usageTracker;
        this.kind = str;
        this.id = str2;
        this.question = str3;
        this.item = str4;
        this.versionInfo = questionContent;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        try {
            String account = (String) obj;
            // obj must be a String and obj2 a Long, or the casts throw ClassCastException; a null
            // owner passes the cast but fails the check below.
            long time = ((Long) obj2).longValue();
            Intrinsics.checkNotNullParameter(account, "owner");
            // timestamps are rounded down to the minute
            JSONObject event = new JSONObject().put("kind", this.kind).put("at", (time / 60000) * 60000).put("id", this.id).put("question", this.question).put("item", this.item);
            // version is added only for a non-empty catalogVersion; otherwise the event carries
            // just kind, at, id, question and item. A time of 125000 ms is stored as 120000.
            if (this.versionInfo.catalogVersion.length() > 0) {
                event.put("version", this.versionInfo.catalogVersion);
            }
            this.tracker.store.addEventIfNew(account, event);
            return kotlin.Unit.INSTANCE;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception object is thrown unchanged and
        // nothing is ever returned; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
