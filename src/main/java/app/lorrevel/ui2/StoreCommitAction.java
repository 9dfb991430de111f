/*
 * Marks one reply in an AccountReplyStore as read at a given time, saving the store only when
 * something changed.
 */
package app.lorrevel.ui2;

import java.util.LinkedHashMap;

public final class StoreCommitAction implements kotlin.jvm.functions.Function0 {
    public final AccountReplyStore store;
    public final String key;
    public final long timestamp;

    public StoreCommitAction(AccountReplyStore accountReplyStore, String str, long j) {
        this.store = accountReplyStore;
        this.key = str;
        this.timestamp = j;
    }

    @Override
    public final Object invoke() {
        AccountReplyStore accountReplyStore = this.store;
        LinkedHashMap linkedHashMap = accountReplyStore.replies;
        String str = this.key;
        FeedbackReplySummary feedbackReplySummary = (FeedbackReplySummary) linkedHashMap.get(str);
        // The key is always removed from pending, even when no reply exists for it, and that
        // removal alone is enough to trigger a save.
        boolean removed = accountReplyStore.pending.remove(str);
        if (feedbackReplySummary != null) {
            Long l = feedbackReplySummary.readAt;
            long j = this.timestamp;
            // A reply that already has this exact readAt is left alone. If readAt is null or
            // different, the reply is replaced by a copy with the new time and saved once, which
            // also covers any pending removal.
            if (l == null || l.longValue() != j) {
                linkedHashMap.put(str, FeedbackReplySummary.withReadAt(feedbackReplySummary, j));
                accountReplyStore.save();
                return kotlin.Unit.INSTANCE;
            }
        }
        if (removed) {
            accountReplyStore.save();
        }
        return kotlin.Unit.INSTANCE;
    }
}
