/*
 * Holds two sets of entries, allowed and suspended, as a value compared by content.
 */
package app.lorrevel.ui2;

import java.util.LinkedHashSet;

public final class ChildPlan {
    public final LinkedHashSet allowed;
    public final LinkedHashSet suspended;

    public ChildPlan(LinkedHashSet linkedHashSet, LinkedHashSet linkedHashSet2) {
        this.allowed = linkedHashSet;
        this.suspended = linkedHashSet2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // Set equality ignores insertion order, so plans with the same members in a different
            // order are equal. Both sets must be non-null here and in hashCode, since the
            // constructor does not check them.
            return (obj instanceof ChildPlan) && this.allowed.equals(((ChildPlan) obj).allowed) && this.suspended.equals(((ChildPlan) obj).suspended);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.suspended.hashCode() + (this.allowed.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "ChildPlan(allowed=" + this.allowed + ", suspended=" + this.suspended + ")";
    }
}
