/*
 * Immutable record of a round's question ids, tagged with a revision and the number of deferrals
 * left, and compared and hashed over all three fields.
 */
package app.lorrevel.ui2;

import java.util.Set;
import kotlin.jvm.internal.Intrinsics;

public final class RoundChoice {
    public final long revision;
    public final Set<String> questionIds;
    public final int remainingDeferrals;

    /**
     * The set is stored as passed, not copied, so later changes by the caller show up in equals
     * and hashCode.
     */
    public RoundChoice(long revision, Set<String> questionIds, int remainingDeferrals) {
        Intrinsics.checkNotNullParameter(questionIds, "questionIds");
        this.revision = revision;
        this.questionIds = questionIds;
        this.remainingDeferrals = remainingDeferrals;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RoundChoice)) {
            return false;
        }
        RoundChoice roundChoice = (RoundChoice) other;
        if (this.revision != roundChoice.revision) {
            return false;
        }
        if (!Intrinsics.areEqual(this.questionIds, roundChoice.questionIds)) {
            return false;
        }
        return this.remainingDeferrals == roundChoice.remainingDeferrals;
    }

    public final int hashCode() {
        // Example: revision 0, an empty set and 2 deferrals give (0*31 + 0)*31 + 2 = 2.
        return Integer.hashCode(this.remainingDeferrals) + ((this.questionIds.hashCode() + (Long.hashCode(this.revision) * 31)) * 31);
    }

    public final String toString() {
        return "RoundChoice(revision=" + this.revision + ", questionIds=" + this.questionIds + ", remainingDeferrals=" + this.remainingDeferrals + ")";
    }
}
