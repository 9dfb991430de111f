/*
 * Runs a multi-step, in-memory upload session for question banks, keyed by a random upload id and
 * tied to the caller's authorization and day. A request with no phase is saved in one shot;
 * "start" opens a session, "append" adds question batches at an offset, "commit" hands the whole
 * set to the result store once and caches its answer, and "cancel" drops the session. Every call
 * first purges sessions idle past the TTL. At most six sessions exist at once, and a global budget
 * limits how much uncommitted data they hold together.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import d1.ActionCallable;
import kotlin.collections.IndexedValue;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import monitor.DeferredAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BankUploadManager {
    /**
     * Ten minutes in nanoseconds, compared against System.nanoTime differences.
     */
    public static final long SESSION_TTL_NANOS = TimeUnit.MINUTES.toNanos(10L);
    public final DeferredAction dateProvider;
    public final BridgeCallHandler resultStore;
    public final BridgeCallHandler revisionStore;
    /**
     * Insertion-ordered map from upload id to session record; each record's usedMillis holds the
     * System.nanoTime of its last touch.
     */
    public final LinkedHashMap<String, app.lorrevel.ui2.UsageRecord> sessions;

    public BankUploadManager(DeferredAction dateProvider, BridgeCallHandler revisionStore, BridgeCallHandler resultStore) {
        this.dateProvider = dateProvider;
        this.revisionStore = revisionStore;
        this.resultStore = resultStore;
        this.sessions = new LinkedHashMap<>();
    }

    /**
     * The day and authorization arguments bind a session to its caller, and i is added to the
     * session's usedCount on each new append. Missing JSON keys make the get calls throw
     * JSONException.
     */
    public final JSONObject handleUpload(JSONObject obj, LocalDate day, String str, int i) throws JSONException {
        JSONObject jSONObjA;
        Intrinsics.checkNotNullParameter(str, "authorization");
        LocalDate localDate = day;
        // With no day given, the provider's day is used for storage, but the session day check
        // further down is skipped.
        if (day == null) {
            localDate = (LocalDate) this.dateProvider.invoke();
        }
        long jNanoTime = System.nanoTime();
        LinkedHashMap<String, app.lorrevel.ui2.UsageRecord> linkedHashMap = this.sessions;
        // drop sessions that have been idle longer than the TTL
        Collection collectionK = new ArrayList();
        for (Object obj2 : linkedHashMap.entrySet()) {
            Map.Entry entry = (Map.Entry) obj2;
            Intrinsics.checkNotNullParameter(entry, "it");
            if (jNanoTime - ((app.lorrevel.ui2.UsageRecord) entry.getValue()).usedMillis >= SESSION_TTL_NANOS) {
                collectionK.add(obj2);
            }
        }
        Iterator it = collectionK.iterator();
        while (it.hasNext()) {
            linkedHashMap.remove(((Map.Entry) it.next()).getKey());
        }
        // optString yields "" when "phase" is absent, so a request without a phase takes the
        // single-shot path below.
        String strOptString = obj.optString("phase");
        if (Intrinsics.areEqual(strOptString, "")) {
            // Single-shot save: the whole request goes straight to the result store with no
            // session.
            return (JSONObject) this.resultStore.invoke(obj, localDate);
        }
        if (Intrinsics.areEqual(strOptString, "start")) {
            long j = obj.getLong("revision");
            // This runs before the capacity check, so the revision is stored even when the start
            // is then rejected.
            this.revisionStore.invoke(j, localDate);
            // Only committed sessions (non-null summary) can be evicted; uncommitted ones hold
            // data still arriving.
            if (linkedHashMap.size() >= 6) {
                // make room by evicting the oldest session that is already committed
                Iterable iterableEntrySet = linkedHashMap.entrySet();
                collectionK = new ArrayList();
                for (Object obj3 : iterableEntrySet) {
                    if (((app.lorrevel.ui2.UsageRecord) ((Map.Entry) obj3).getValue()).summary != null) {
                        collectionK.add(obj3);
                    }
                }
                Iterator it2 = collectionK.iterator();
                Object next;
                if (!it2.hasNext()) {
                    next = null;
                } else {
                    next = it2.next();
                    if (it2.hasNext()) {
                        long j2 = ((app.lorrevel.ui2.UsageRecord) ((Map.Entry) next).getValue()).usedMillis;
                        do {
                            Object next3 = it2.next();
                            long j3 = ((app.lorrevel.ui2.UsageRecord) ((Map.Entry) next3).getValue()).usedMillis;
                            // The strict comparison keeps the earlier entry on a tie, so among
                            // equally old sessions the first inserted is evicted.
                            if (j2 > j3) {
                                j2 = j3;
                                next = next3;
                            }
                        } while (it2.hasNext());
                    }
                }
                Map.Entry entry = (Map.Entry) next;
                if (entry != null) {
                    linkedHashMap.remove(entry.getKey());
                }
            }
            // Still full means all six sessions are uncommitted, so the new start is refused.
            if (linkedHashMap.size() >= 6) {
                throw new IllegalArgumentException("\u6709\u591a\u9879\u9898\u5e93\u4fdd\u5b58\u6b63\u5728\u8fdb\u884c\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
            String string = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            // The new record stores the caller's authorization, the revision, the resolved day and
            // the current nanoTime as its last touch.
            linkedHashMap.put(string, new app.lorrevel.ui2.UsageRecord(str, j, localDate, jNanoTime));
            JSONObject jSONObjPut = new JSONObject().put("uploadId", string);
            Intrinsics.checkNotNullExpressionValue(jSONObjPut, "put(...)");
            return jSONObjPut;
        }
        String string2 = obj.getString("uploadId");
        app.lorrevel.ui2.UsageRecord usageRecord = (app.lorrevel.ui2.UsageRecord) linkedHashMap.get(string2);
        // A session is usable only if it exists, was opened with the same authorization and, when
        // a day was given, has the same day. Anything else is treated as expired.
        if (usageRecord != null && Intrinsics.areEqual(usageRecord.authorization, str) && (day == null || Intrinsics.areEqual(usageRecord.day, day))) {
            if (strOptString != null) {
                switch (strOptString) {
                    case "append":
                        // After commit the questions are handed off, so further appends are
                        // refused.
                        if (usageRecord.summary != null) {
                            throw new IllegalStateException("\u8be5\u6279\u9898\u76ee\u5df2\u4fdd\u5b58");
                        }
                        int i2 = obj.getInt("offset");
                        JSONArray jSONArray = obj.getJSONArray("questions");
                        int length = usageRecord.events.length();
                        int iLength;
                        // The offset must lie in [0, received] and the batch must hold 1 to 10000
                        // - offset items, so a session never exceeds 10000 questions; with 9990
                        // received, a batch of 11 at offset 9990 is rejected.
                        if (i2 < 0 || i2 > length || 1 > (iLength = jSONArray.length()) || iLength > 10000 - i2) {
                            throw new IllegalArgumentException("\u5206\u6279\u4fdd\u5b58\u987a\u5e8f\u65e0\u6548\u6216\u9898\u76ee\u6570\u91cf\u8fc7\u591a");
                        }
                        int length2 = jSONArray.length();
                        ArrayList list = new ArrayList(length2);
                        for (int i3 = 0; i3 < length2; i3++) {
                            list.add(jSONArray.getJSONObject(i3));
                        }
                        // This makes a retried append harmless. With 50 received, a batch of 10 at
                        // offset 40 is compared against stored items 40..49 and nothing is added.
                        if (i2 < length) {
                            // a resent batch must match what was already received at that offset
                            if (list.size() > length - i2) {
                                throw new IllegalArgumentException("\u8be5\u6279\u9898\u76ee\u4e0e\u5df2\u6536\u5230\u7684\u5185\u5bb9\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u4fdd\u5b58");
                            }
                            Iterable indexedIterable = CollectionsKt.withIndex(list);
                            if (!(((Object) indexedIterable) instanceof Collection) || !((Collection) (Object) indexedIterable).isEmpty()) {
                                Iterator it3 = indexedIterable.iterator();
                                while (true) {
                                    Iterator indexedIterator = it3;
                                    if (!indexedIterator.hasNext()) {
                                        break;
                                    }
                                    IndexedValue indexedItem = (IndexedValue) indexedIterator.next();
                                    int i3 = indexedItem.getIndex();
                                    JSONObject jSONObject = (JSONObject) indexedItem.getValue();
                                    // Items are compared by their JSON text, so a difference in
                                    // key order counts as a mismatch.
                                    if (!Intrinsics.areEqual(usageRecord.events.getJSONObject(i3 + i2).toString(), jSONObject.toString())) {
                                        throw new IllegalArgumentException("\u8be5\u6279\u9898\u76ee\u4e0e\u5df2\u6536\u5230\u7684\u5185\u5bb9\u4e0d\u4e00\u81f4\uff0c\u8bf7\u91cd\u65b0\u4fdd\u5b58");
                                    }
                                }
                            }
                        } else {
                            // A new batch only ever starts exactly at the end of what was
                            // received.
                            Iterator it4 = linkedHashMap.values().iterator();
                            int iUsedCount = 0;
                            while (it4.hasNext()) {
                                iUsedCount += ((app.lorrevel.ui2.UsageRecord) it4.next()).usedCount;
                            }
                            // The sum of usedCount over every open session plus this request's i
                            // may not exceed 25165824; committed sessions count zero because
                            // commit resets usedCount.
                            if (iUsedCount + i > 25165824) {
                                throw new IllegalArgumentException("\u5f85\u4fdd\u5b58\u9898\u76ee\u8fc7\u591a\uff0c\u8bf7\u5206\u6b21\u4fdd\u5b58\u6216\u7a0d\u540e\u91cd\u8bd5");
                            }
                            int size = list.size();
                            for (int i4 = 0; i4 < size; i4++) {
                                usageRecord.events.put((JSONObject) list.get(i4));
                            }
                            usageRecord.usedCount += i;
                        }
                        JSONObject jSONObjPut2 = new JSONObject().put("received", usageRecord.events.length());
                        Intrinsics.checkNotNullExpressionValue(jSONObjPut2, "put(...)");
                        // Refreshing the last-touch time keeps an active session from expiring.
                        usageRecord.usedMillis = jNanoTime;
                        return jSONObjPut2;
                    case "commit":
                        int i5 = obj.getInt("count");
                        JSONObject jSONObject2 = usageRecord.summary;
                        if (jSONObject2 == null) {
                            // The count must equal the number of questions received, so a commit
                            // sent before every batch arrived fails.
                            if (usageRecord.events.length() != i5) {
                                throw new IllegalArgumentException("\u5c1a\u672a\u6536\u5230\u5168\u90e8\u9898\u76ee\uff0c\u8bf7\u91cd\u65b0\u4fdd\u5b58");
                            }
                            JSONObject jSONObjPut3 = new JSONObject().put("revision", usageRecord.startMillis).put("questions", usageRecord.events);
                            Intrinsics.checkNotNullExpressionValue(jSONObjPut3, "put(...)");
                            jSONObjA = (JSONObject) this.resultStore.invoke(jSONObjPut3, usageRecord.day);
                            // The result is cached, the buffered questions are released and the
                            // budget share is reset. A repeated commit with the same count then
                            // returns the cached result without saving again.
                            usageRecord.pendingCount = i5;
                            usageRecord.summary = jSONObjA;
                            usageRecord.events = new JSONArray();
                            usageRecord.usedCount = 0;
                        } else {
                            // A retried commit must name the same count the first commit used.
                            if (usageRecord.pendingCount != i5) {
                                throw new IllegalArgumentException("\u9898\u76ee\u6570\u91cf\u4e0e\u5df2\u4fdd\u5b58\u5185\u5bb9\u4e0d\u4e00\u81f4");
                            }
                            jSONObjA = jSONObject2;
                        }
                        usageRecord.usedMillis = jNanoTime;
                        return jSONObjA;
                    case "cancel":
                        // Cancel needs the same authorization and day checks as the other phases;
                        // an unknown id lands on the expiry error below.
                        linkedHashMap.remove(string2);
                        JSONObject jSONObjPut4 = new JSONObject().put("cancelled", true);
                        Intrinsics.checkNotNull(jSONObjPut4);
                        return jSONObjPut4;
                }
            }
            // Reached for any phase other than append, commit or cancel.
            throw new IllegalStateException("\u65e0\u6548\u7684\u4fdd\u5b58\u64cd\u4f5c");
        }
        throw new IllegalStateException("\u4fdd\u5b58\u4f1a\u8bdd\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u4fdd\u5b58");
    }
}
