/*
 * An immutable pair of a history flag and a list of replies, compared by value on both fields.
 */
package app.lorrevel.ui2;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ReplySnapshot {
    public final boolean hasHistory;
    /**
     * Must be non-null for hashCode, though equals tolerates null.
     */
    public final List replies;

    public ReplySnapshot(boolean hasHistory, List replies) {
        this.hasHistory = hasHistory;
        this.replies = replies;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReplySnapshot)) {
            return false;
        }
        ReplySnapshot replySnapshot = (ReplySnapshot) obj;
        return this.hasHistory == replySnapshot.hasHistory && Intrinsics.areEqual(this.replies, replySnapshot.replies);
    }

    public final int hashCode() {
        return this.replies.hashCode() + (Boolean.hashCode(this.hasHistory) * 31);
    }

    public final String toString() {
        // Labels itself "Snapshot", not the class name, which matters when matching log text.
        return "Snapshot(hasHistory=" + this.hasHistory + ", replies=" + this.replies + ')';
    }
}
