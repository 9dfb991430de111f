/*
 * Immutable value grouping the inputs of one quota sampling: the day, a revision, a since time,
 * carried time and the selected packages. Two instances are equal only when all five fields match,
 * which makes it usable as a key or for change detection.
 */
package app.lorrevel.ui2;

import java.util.Set;
import kotlin.jvm.internal.Intrinsics;

public final class QuotaSamplingInputs {
    public final String day;
    public final long revision;
    public final long since;
    public final long carried;
    /**
     * Compared with Set.equals, so the same packages in another order still count as equal.
     */
    public final Set packages;

    public QuotaSamplingInputs(String day, long revision, long since, long carried, Set packages) {
        this.day = day;
        this.revision = revision;
        this.since = since;
        this.carried = carried;
        this.packages = packages;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof QuotaSamplingInputs)) return false;
        QuotaSamplingInputs o = (QuotaSamplingInputs) other;
        if (!Intrinsics.areEqual(day, o.day)) return false;
        if (revision != o.revision) return false;
        if (since != o.since) return false;
        if (carried != o.carried) return false;
        return Intrinsics.areEqual(packages, o.packages);
    }

    @Override
    public final int hashCode() {
        // Folds the five fields in declaration order with the 31 multiplier, matching the fields
        // equals compares.
        int result = day.hashCode() * 31;
        int withRevision = (Long.hashCode(revision) + result) * 31;
        int withSince = (Long.hashCode(since) + withRevision) * 31;
        int withCarried = (Long.hashCode(carried) + withSince) * 31;
        return packages.hashCode() + withCarried;
    }

    @Override
    public final String toString() {
        return "QuotaSamplingInputs(day=" + day + ", revision=" + revision + ", since=" + since + ", carried=" + carried + ", packages="
                + packages + ")";
    }
}
