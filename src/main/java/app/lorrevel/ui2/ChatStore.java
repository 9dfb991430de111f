/*
 * Persists an AI chat session in a private SharedPreferences file and pairs it with an in-memory
 * queue of turns, kept in a static map keyed by that preferences object. snapshot captures the
 * generation, the summary and a list taken from the queue. commitSummary later stores a new
 * summary only if all three still match, then drops that many turns from the front of the queue. A
 * snapshot that has gone stale is discarded with no effect.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class ChatStore {
    /**
     * Java monitors are reentrant, so commitSummary and snapshot can call loadState while already
     * holding this lock.
     */
    public static final Object LOCK = new Object();
    /**
     * Keyed by the SharedPreferences object. The framework returns the same instance for a given
     * file name within a process, so every ChatStore shares one queue. Weak keys let an entry
     * disappear once the preferences object is unreachable.
     */
    public static final WeakHashMap CACHE = new WeakHashMap();
    public final SharedPreferences prefs;

    public ChatStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("lorrevel-ai-session", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
    }

    public final void commitSummary(AiCompressionState aiCompressionState, String str) {
        Intrinsics.checkNotNullParameter(str, "summary");
        synchronized (LOCK) {
            kotlin.collections.ArrayDeque queue = (kotlin.collections.ArrayDeque) CACHE.get(this.prefs);
            // Without a queue there are no turns to drop, so nothing is written.
            if (queue == null) {
                return;
            }
            AiSnapshot state = loadState();
            if (state.generation == aiCompressionState.generation && state.summary.equals(aiCompressionState.summary) && d1.k_2.x0(queue, aiCompressionState.turns.size()).equals(aiCompressionState.turns)) {
                // commit writes synchronously and returns false on failure. A failed write throws
                // before any turn is removed, so the queue is trimmed only after the summary is
                // stored.
                if (!this.prefs.edit().putString("summary", i0.k_2.P(500, str)).commit()) {
                    throw new IllegalStateException("Check failed.");
                }
                int size = aiCompressionState.turns.size();
                for (int i = 0; i < size; i++) {
                    queue.removeFirst();
                }
                // Removing the emptied queue makes snapshot return null until a new queue appears.
                if (queue.isEmpty()) {
                    CACHE.remove(this.prefs);
                }
            }
        }
    }

    public final AiCompressionState snapshot() {
        AiCompressionState aiCompressionState;
        synchronized (LOCK) {
            kotlin.collections.ArrayDeque queue = (kotlin.collections.ArrayDeque) CACHE.get(this.prefs);
            if (queue != null && !queue.isEmpty()) {
                AiSnapshot state = loadState();
                aiCompressionState = new AiCompressionState(state.generation, state.summary, d1.k_2.x0(queue, 6));
            } else {
                aiCompressionState = null;
            }
        }
        return aiCompressionState;
    }

    public final boolean isGeneration(long j) {
        boolean z;
        synchronized (LOCK) {
            z = this.prefs.getLong("generation", 0L) == j;
        }
        return z;
    }

    public final AiSnapshot loadState() {
        AiSnapshot aiSnapshot;
        synchronized (LOCK) {
            Object parsed;
            try {
                parsed = new JSONArray(this.prefs.getString("turns", "[]"));
            } catch (Throwable th) {
                parsed = a.a_2.k(th);
            }
            // Malformed stored JSON falls back to an empty array instead of throwing.
            if (parsed instanceof kotlin.Result.Failure) {
                parsed = new JSONArray();
            }
            JSONArray jSONArray = (JSONArray) parsed;
            // only the last two stored turns are kept
            kotlin.ranges.IntRange range = i0.k_2.k0(Math.max(0, jSONArray.length() - 2), jSONArray.length());
            ArrayList arrayList2 = new ArrayList();
            kotlin.collections.IntIterator it = (kotlin.collections.IntIterator) range.iterator();
            while (it.hasNext()) {
                // Entries that are not JSON objects come back null from optJSONObject and are
                // skipped; a missing question or answer field reads as an empty string.
                JSONObject item = jSONArray.optJSONObject(it.nextInt());
                if (item != null) {
                    arrayList2.add(item);
                }
            }
            ArrayList arrayList3 = new ArrayList(d1.l_2.Z(arrayList2));
            Iterator it2 = arrayList2.iterator();
            while (it2.hasNext()) {
                JSONObject jSONObject = (JSONObject) it2.next();
                AiTurn aiTurn = new AiTurn(i0.k_2.P(300, jSONObject.optString("question")), i0.k_2.P(300, jSONObject.optString("answer")));
                arrayList3.add(aiTurn);
            }
            // Absent keys default to generation 0, an empty summary and chatCount 0.
            long j2 = this.prefs.getLong("generation", 0L);
            String string2 = this.prefs.getString("summary", "");
            if (string2 == null) {
                string2 = "";
            }
            aiSnapshot = new AiSnapshot(j2, i0.k_2.P(500, string2), arrayList3, this.prefs.getInt("chatCount", 0));
        }
        return aiSnapshot;
    }

    public final JSONArray loadTranscript() {
        Object parsed;
        try {
            parsed = new JSONArray(this.prefs.getString("transcript", "[]"));
        } catch (Throwable th) {
            parsed = a.a_2.k(th);
        }
        if (parsed instanceof kotlin.Result.Failure) {
            parsed = new JSONArray();
        }
        return (JSONArray) parsed;
    }
}
