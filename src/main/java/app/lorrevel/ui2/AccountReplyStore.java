/*
 * Holds one account's feedback-reply state: a read cursor, a loaded flag, replies keyed by id in
 * insertion order, and the ids of unread replies still pending. The constructor rebuilds this from
 * a JSON object, or starts empty when it is null. runLocked runs work under the owning
 * AccountStore's monitor, and save writes the same JSON keys back to the store's index file, so a
 * saved object can be passed back into the constructor.
 */
package app.lorrevel.ui2;

import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import a.a_2;
import d1.k_2;
import d1.l_2;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class AccountReplyStore {
    public final AccountStore store;
    public final String account;
    public long cursor;
    public boolean loaded;
    public final LinkedHashMap<String, FeedbackReplySummary> replies;
    public final LinkedHashSet pending = new LinkedHashSet();

    public AccountReplyStore(AccountStore accountStore, String str, JSONObject jSONObject) {
        this.store = accountStore;
        this.account = str;
        // A missing, negative or null-object cursor becomes 0; for example a stored -5 loads as 0,
        // while 12 stays 12.
        this.cursor = (jSONObject != null ? jSONObject.optLong("cursor") : -1L) >= 0 ? jSONObject.optLong("cursor") : 0L;
        this.loaded = jSONObject != null ? jSONObject.optBoolean("loaded") : false;
        this.replies = new LinkedHashMap();
        JSONArray repliesJson = jSONObject != null ? jSONObject.optJSONArray("replies") : null;
        int length = repliesJson != null ? repliesJson.length() : 0;
        for (int i = 0; i < length; i++) {
            Object parsed;
            // Each entry is parsed inside its own try, so an exception from a missing id, title or
            // createdAt is caught here instead of leaving the constructor.
            try {
                JSONObject replyJson = repliesJson.getJSONObject(i);
                String id = replyJson.getString("id");
                String title = replyJson.getString("title");
                long createdAt = replyJson.getLong("createdAt");
                Long readAt = replyJson.optLong("readAt");
                // optLong yields 0 for an absent key, so isNull is checked to keep an absent or
                // JSON-null readAt as null, meaning unread.
                Long readAtOrNull = !replyJson.isNull("readAt") ? readAt : null;
                parsed = new FeedbackReplySummary(id, title, createdAt, readAtOrNull);
            } catch (Throwable th) {
                parsed = a_2.k(th);
            }
            if (parsed instanceof kotlin.Result.Failure) {
                parsed = null;
            }
            FeedbackReplySummary feedbackReplySummary = (FeedbackReplySummary) parsed;
            if (feedbackReplySummary != null) {
                // A repeated id replaces the earlier summary but keeps its first position in the
                // map.
                this.replies.put(feedbackReplySummary.id, feedbackReplySummary);
            }
        }
        JSONArray pendingJson = jSONObject != null ? jSONObject.optJSONArray("pending") : null;
        int length2 = pendingJson != null ? pendingJson.length() : 0;
        for (int i2 = 0; i2 < length2; i2++) {
            String id = pendingJson.optString(i2);
            FeedbackReplySummary feedbackReplySummary = (FeedbackReplySummary) this.replies.get(id);
            // Only ids of known, unread replies stay pending; unknown or already-read ids are
            // dropped, and duplicates collapse in the set.
            if (feedbackReplySummary != null && feedbackReplySummary.readAt == null) {
                this.pending.add(id);
            }
        }
    }

    public final Object runLocked(Function0 action) {
        AccountStore accountStore = this.store;
        Object result;
        synchronized (accountStore) {
            // Work is refused with AuthException when the store no longer caches this instance, so
            // a replaced account object cannot act on shared state.
            if (accountStore.cachedAccount != this) {
                throw new AuthException(0);
            }
            result = action.invoke();
        }
        return result;
    }

    public final void save() {
        byte[] bytes;
        int length;
        try {
            JSONObject json = new JSONObject().put("account", this.account).put("cursor", this.cursor).put("loaded", this.loaded);
            LinkedHashMap linkedHashMap = this.replies;
            ArrayList arrayList = new ArrayList(l_2.Z(linkedHashMap.values()));
            Iterator it = linkedHashMap.values().iterator();
            while (it.hasNext()) {
                arrayList.add(((FeedbackReplySummary) it.next()).toJson());
            }
            String string = json.put("replies", new JSONArray(arrayList)).put("pending", new JSONArray(k_2.B0(this.pending))).toString();
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            bytes = string.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            length = bytes.length;
        } catch (Throwable th) {
            a_2.k(th);
            return;
        }
        AccountStore accountStore = this.store;
        try {
            // Payloads above 2097152 bytes are not written; the existing index file is deleted
            // instead.
            if (length > 2097152) {
                accountStore.indexFile.delete();
            } else {
                AtomicFile atomicFile = accountStore.indexFile;
                accountStore.directory.mkdirs();
                FileOutputStream stream = atomicFile.startWrite();
                try {
                    stream.write(bytes);
                    atomicFile.finishWrite(stream);
                } catch (Exception e) {
                    // On a write error failWrite discards the partial file and keeps the previous
                    // index, and the exception is rethrown to the outer catch.
                    atomicFile.failWrite(stream);
                    throw e;
                }
            }
        } catch (Throwable th2) {
            a_2.k(th2);
        }
    }
}
