/*
 * Runs when a page of the replies feed arrives and merges it into AccountReplyStore. The work is
 * skipped when the store's cursor has moved since the page was requested. The page is checked and
 * parsed in full before anything is changed. On reset, the in-memory replies and pending ids are
 * cleared and the account's files deleted. Each reply is then put by id, keeping a locally known
 * read time, and read ids leave the pending set. The new cursor and the loaded flag are saved only
 * when something observable changed.
 */
package app.lorrevel.ui2;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Applies one page of the replies feed to the cache, but only while the cache is still at the
 * cursor the page was requested for.
 */
public final class RepliesSyncTask implements Function0 {
    public final AccountReplyStore cache;
    public final long cursor;
    public final JSONObject response;
    public final AccountStore storage;

    public RepliesSyncTask(AccountReplyStore cache, long cursor, JSONObject response, AccountStore storage) {
        this.cache = cache;
        this.cursor = cursor;
        this.response = response;
        this.storage = storage;
    }

    @Override
    public final Object invoke() {
        try {
            AccountStore accountStore = this.storage;
            AccountReplyStore accountReplyStore = this.cache;
            long storedCursor = accountReplyStore.cursor;
            AbstractCollection pending = accountReplyStore.pending;
            LinkedHashMap replies = accountReplyStore.replies;
            // A stale page is dropped silently and returns Unit rather than throwing.
            if (storedCursor == this.cursor) {
                JSONObject json = this.response;
                long newCursor = json.getLong("cursor");
                boolean reset = json.optBoolean("reset");
                boolean hasMore = json.getBoolean("hasMore");
                // Rejects a negative cursor, a backward move without reset and hasMore with no
                // progress. For example, with a stored cursor of 10, a page at 8 without reset
                // throws, and so does a page at 10 with hasMore set, which would request the same
                // page again.
                if (newCursor < 0L || !reset && newCursor < accountReplyStore.cursor || hasMore && newCursor == accountReplyStore.cursor) {
                    throw new IllegalStateException("Check failed.");
                }
                JSONArray jsonArray = json.getJSONArray("replies");
                int length = jsonArray.length();
                // Every item is parsed before the reset below, so a malformed item throws before
                // the cache has been cleared.
                ArrayList arrayList = new ArrayList(length);
                for (int i = 0; i < length; i++) {
                    JSONObject item = jsonArray.getJSONObject(i);
                    Intrinsics.checkNotNullExpressionValue(item, "getJSONObject(...)");
                    String id = item.getString("id");
                    Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                    String title = item.getString("title");
                    Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
                    long createdAt = item.getLong("createdAt");
                    // optLong yields 0 for a null or missing readAt, and isNull then turns both
                    // cases into null, so 0 never stands for unread.
                    Long readAt = Long.valueOf(item.optLong("readAt"));
                    if (item.isNull("readAt")) {
                        readAt = null;
                    }
                    arrayList.add(new FeedbackReplySummary(id, title, createdAt, readAt));
                }
                if (reset) {
                    replies.clear();
                    pending.clear();
                    try {
                        // Deletion failures are caught and ignored, so the in-memory reset still
                        // goes ahead and is saved.
                        ArrayList listAccountFiles = AccountStore.listAccountFiles(accountStore);
                        int size = listAccountFiles.size();
                        for (int i = 0; i < size; i++) {
                            ((File) listAccountFiles.get(i)).delete();
                        }
                    } catch (Throwable th) {
                        a.a_2.k(th);
                    }
                }
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    FeedbackReplySummary feedbackReplySummary = (FeedbackReplySummary) arrayList.get(i);
                    Long readAt = feedbackReplySummary.readAt;
                    String id = feedbackReplySummary.id;
                    if (readAt == null) {
                        // keep a read mark that is already known locally
                        FeedbackReplySummary known = (FeedbackReplySummary) replies.get(id);
                        readAt = known != null ? known.readAt : null;
                    }
                    replies.put(id, FeedbackReplySummary.withReadAt(feedbackReplySummary, readAt));
                    if (readAt != null) {
                        // A reply that is read, from the server or from the local mark, is no
                        // longer pending.
                        pending.remove(id);
                    }
                }
                // Skips the save only for a no-op page. For example, the same cursor, no reset, a
                // store already loaded and no replies leaves the file untouched.
                if (newCursor != accountReplyStore.cursor || reset || !accountReplyStore.loaded || !arrayList.isEmpty()) {
                    accountReplyStore.cursor = newCursor;
                    // loaded means the feed is fully fetched, which is true once a page arrives
                    // with hasMore false.
                    accountReplyStore.loaded = !hasMore;
                    accountReplyStore.save();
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
