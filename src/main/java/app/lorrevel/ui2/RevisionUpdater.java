/*
 * Edits a JSONObject in place according to mode: mode 0 opens a new quota period, mode 1 empties a
 * question bank for a day, and mode 2 merges per-hour usage into a usage map. The two constructors
 * give the shared fields different meanings. For modes 0 and 1, value is the day, host a LorreVel
 * and revision a counter. For mode 2, value is the bucket map and revision is the through mark.
 * Every throwable is rethrown unchanged.
 */
package app.lorrevel.ui2;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import monitor.TextMapper;
import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class RevisionUpdater implements Function1 {
    public final int mode;
    public final Serializable value;
    public final Object host;
    public final long revision;

    /**
     * mode must be 0 or 1 here; any other value would reach the usage branch with a LocalDate and
     * fail the map cast.
     */
    public RevisionUpdater(LocalDate date, LorreVel host, long revision, int mode) {
        this.mode = mode;
        this.value = date;
        this.host = host;
        this.revision = revision;
    }

    public RevisionUpdater(LinkedHashMap usage, long through, EventStore store) {
        this.mode = 2;
        this.value = usage;
        this.revision = through;
        this.host = store;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            switch (this.mode) {
                case 0:
                    LorreVel lorreVel = (LorreVel) this.host;
                    JSONObject it = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(it, "it");
                    LocalDate localDate = (LocalDate) this.value;
                    // quotaDay and quotaSince come from the day and the current clock value, and
                    // carried and floor restart at 0. quotaRestoredUsage takes revision, and
                    // quotaRevision grows by one from its stored value or from 0 when absent, so a
                    // fresh object ends at 1.
                    it.put("quotaDay", localDate.toString()).put("quotaSince", ((Number) lorreVel.clock.invoke()).longValue()).put("quotaCarried", 0).put("quotaFloor", 0).put("quotaRestoredUsage", this.revision).put("quotaRevision", it.optLong("quotaRevision") + 1);
                    break;
                case 1:
                    JSONObject it2 = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(it2, "it");
                    LocalDate localDate2 = (LocalDate) this.value;
                    LorreVel lorreVel2 = (LorreVel) this.host;
                    long nextRevision = this.revision;
                    // A day other than the active bank day gets an empty dated bank through
                    // putDatedBank, while the active day is cleared in place. Both paths set the
                    // revision to one more than the passed value, so 41 becomes 42.
                    if (!localDate2.equals(lorreVel2.getActiveBankDay())) {
                        LorreVel.putDatedBank(it2, localDate2, new JSONArray(), 1 + nextRevision);
                    } else {
                        it2.put("questions", new JSONArray()).put("correctQuestionIds", new JSONArray()).put("wrongQuestionIds", new JSONArray()).put("autoReviewLinks", new JSONObject()).put("revision", 1 + nextRevision).put("cursor", 0);
                        // The per-question retry and count maps are dropped entirely rather than
                        // emptied.
                        it2.remove("autoReviewRetries");
                        it2.remove("bankReanswerCounts");
                        it2.remove("newQuestionRetryRemaining");
                        it2.remove("timedExhaustedIds");
                        it2.remove("questionRetries");
                        JSONObject pending = it2.optJSONObject("pending");
                        // A pending item whose source is review survives along with its cooldown.
                        // Any other pending item, or none at all, leads to removal and a
                        // cooldownUntil of 0.
                        if (!Intrinsics.areEqual(pending != null ? pending.optString("source") : null, "review")) {
                            it2.remove("pending");
                            it2.put("cooldownUntil", 0);
                        }
                    }
                    break;
                default:
                    JSONObject next = (JSONObject) value;
                    Intrinsics.checkNotNullParameter(next, "next");
                    // getJSONObject throws when next has no usage object, so that object must
                    // exist before this runs.
                    JSONObject usage = next.getJSONObject("usage");
                    LinkedHashMap buckets = (LinkedHashMap) this.value;
                    long through = this.revision;
                    for (Object item : buckets.entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
                        // Each entry maps a bucket start in epoch milliseconds to the milliseconds
                        // to add, and the start, as a decimal string, is its key in usage.
                        long bucketStart = ((Number) entry.getKey()).longValue();
                        long addedMillis = ((Number) entry.getValue()).longValue();
                        JSONObject existing = usage.optJSONObject(String.valueOf(bucketStart));
                        // Day and hour are taken at a fixed UTC+8 offset, so a bucket start of 0
                        // falls in hour 8.
                        OffsetDateTime time = Instant.ofEpochMilli(bucketStart).atOffset(ZoneOffset.ofHours(8));
                        // An hourly bucket never holds more than one hour of usage.
                        long millis = (existing != null ? existing.optLong("millis") : 0L) + addedMillis;
                        // Example: 3,000,000 stored plus 900,000 added gives 3,900,000, which is
                        // stored as 3,600,000.
                        if (millis > 3600000L) {
                            millis = 3600000L;
                        }
                        // The entry is rebuilt, so keys other than those written here are dropped.
                        // revision becomes the larger of through and the old revision plus one:
                        // through 5 over an old 7 gives 8, and a new bucket gives 5. sentMillis is
                        // kept and sent is reset to false.
                        usage.put(String.valueOf(bucketStart), new JSONObject().put("day", time.toLocalDate().toString()).put("hour", time.getHour()).put("millis", millis).put("revision", Math.max(through, (existing != null ? existing.optLong("revision") : 0L) + 1)).put("sentMillis", existing != null ? existing.optLong("sentMillis") : 0L).put("sent", false));
                    }
                    Intrinsics.checkNotNull(usage);
                    // After every bucket is merged, the whole usage map goes to
                    // EventStore.removeExcess with 1680 and a TextMapper, and only then is through
                    // recorded.
                    EventStore.removeExcess(usage, 1680, new TextMapper(17));
                    next.put("through", through);
                    break;
            }
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any throwable unchanged through an unchecked cast and never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
