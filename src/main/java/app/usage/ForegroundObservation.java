/*
 * Immutable value record pairing a timestamp with a possibly null package and class name. Equality
 * and hashing cover all three fields, and two null names compare as equal.
 */
package app.usage;

import kotlin.jvm.internal.Intrinsics;

public final class ForegroundObservation {

    public final long timestamp;

    public final String packageName;

    public final String className;

    /**
     * The argument order is (timestamp, package, class), unlike the field and toString order, so
     * callers must pass the timestamp first.
     */
    public ForegroundObservation(long j, String str, String str2) {
        this.packageName = str;
        this.timestamp = j;
        this.className = str2;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ForegroundObservation)) {
            return false;
        }
        ForegroundObservation foregroundObservation = (ForegroundObservation) obj;
        return Intrinsics.areEqual(this.packageName, foregroundObservation.packageName) && this.timestamp == foregroundObservation.timestamp && Intrinsics.areEqual(this.className, foregroundObservation.className);
    }

    public final int hashCode() {
        String str = this.packageName;
        int iHashCode = str == null ? 0 : str.hashCode();
        int iHashCode2 = Long.hashCode(this.timestamp);
        String str2 = this.className;
        // Null names contribute 0, so an observation with both names null hashes from its
        // timestamp alone.
        return ((iHashCode * 31) + iHashCode2) * 31 + (str2 != null ? str2.hashCode() : 0);
    }

    public final String toString() {
        return "ForegroundObservation(packageName=" + this.packageName + ", timestamp=" + this.timestamp + ", className=" + this.className + ")";
    }
}
