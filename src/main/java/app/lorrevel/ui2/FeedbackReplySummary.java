/*
 * Record of one feedback reply: id, title, creation time and an optional read time. withReadAt
 * returns a copy in which only readAt changes, and toJson writes the four fields under their own
 * names, with JSONObject.NULL standing in for a missing readAt.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedbackReplySummary {
    public final String id;
    public final String title;
    public final long createdAt;
    public final Long readAt;

    /**
     * id and title are not null-checked; hashCode calls hashCode on both, so either one being null
     * makes hashCode throw NullPointerException.
     */
    public FeedbackReplySummary(String id, String str, long j, Long l) {
        this.id = id;
        this.title = str;
        this.createdAt = j;
        this.readAt = l;
    }

    /**
     * Static copy that takes the source as its first argument; passing null for l clears readAt,
     * which toJson then writes as JSONObject.NULL.
     */
    public static FeedbackReplySummary withReadAt(FeedbackReplySummary FeedbackReplySummary, Long l) {
        return new FeedbackReplySummary(FeedbackReplySummary.id, FeedbackReplySummary.title, FeedbackReplySummary.createdAt, l);
    }

    public final JSONObject toJson() throws JSONException {
        // JSONObject.put removes a key when given a plain null, so JSONObject.NULL keeps readAt
        // present in the output, and createdAt goes in as a long.
        return new JSONObject().put("id", this.id).put("title", this.title).put("createdAt", this.createdAt).put("readAt", this.readAt != null ? this.readAt : JSONObject.NULL);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FeedbackReplySummary)) {
            return false;
        }
        FeedbackReplySummary feedbackReplySummary = (FeedbackReplySummary) other;
        return Intrinsics.areEqual(this.id, feedbackReplySummary.id) && Intrinsics.areEqual(this.title, feedbackReplySummary.title) && this.createdAt == feedbackReplySummary.createdAt && Intrinsics.areEqual(this.readAt, feedbackReplySummary.readAt);
    }

    @Override
    public final int hashCode() {
        // Hash order is id, title, createdAt, readAt, each step multiplied by 31; a null readAt
        // adds 0.
        int m = (this.title.hashCode() + this.id.hashCode() * 31) * 31;
        int iHashCode = Long.hashCode(this.createdAt);
        Long l = this.readAt;
        return ((iHashCode + m) * 31) + (l == null ? 0 : l.hashCode());
    }

    @Override
    public final String toString() {
        String str = this.id;
        String str2 = this.title;
        long j = this.createdAt;
        Long l = this.readAt;
        StringBuilder sb = new StringBuilder("FeedbackReplySummary(id=");
        sb.append(str);
        sb.append(", title=");
        sb.append(str2);
        sb.append(", createdAt=");
        sb.append(j);
        sb.append(", readAt=");
        sb.append(l);
        sb.append(")");
        return sb.toString();
    }
}
