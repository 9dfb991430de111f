/*
 * Immutable pair of millisecond totals, one for the round and one overall. ChallengeContinuation
 * passes one from QuotaCalculator to updateManualMode.
 */
package app.lorrevel.ui2;

public final class UsageSnapshot {
    public final long roundMillis;
    public final long totalMillis;

    public UsageSnapshot(long roundMillis, long totalMillis) {
        this.roundMillis = roundMillis;
        this.totalMillis = totalMillis;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UsageSnapshot)) {
            return false;
        }
        UsageSnapshot usageSnapshot = (UsageSnapshot) other;
        // Two snapshots are equal only when both totals match.
        if (this.roundMillis != usageSnapshot.roundMillis || this.totalMillis != usageSnapshot.totalMillis) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The hash is 31 times the roundMillis hash plus the totalMillis hash. For small
        // non-negative values, Long.hashCode is the value itself, so 5 and 7 give 162.
        return Long.hashCode(this.totalMillis) + (Long.hashCode(this.roundMillis) * 31);
    }

    public final String toString() {
        return "UsageSnapshot(roundMillis=" + this.roundMillis + ", totalMillis=" + this.totalMillis + ")";
    }
}
