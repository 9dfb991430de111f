/*
 * Immutable record of one visit to a package: its name, a revision, an expiry value and whether it
 * was entered. Equality, hashing and the string form compare all four fields.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class AppVisit {
    public final boolean entered;
    public final long expires;
    public final String pkg;
    public final long revision;

    /**
     * Arguments arrive in the order pkg, revision, expires, entered; a null pkg is rejected with
     * an exception before any field is set.
     */
    public AppVisit(String str, long j, long j2, boolean z) {
        Intrinsics.checkNotNullParameter(str, "pkg");
        this.pkg = str;
        this.revision = j;
        this.expires = j2;
        this.entered = z;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppVisit)) {
            return false;
        }
        AppVisit appVisit = (AppVisit) obj;
        return Intrinsics.areEqual(this.pkg, appVisit.pkg) && this.revision == appVisit.revision && this.expires == appVisit.expires && this.entered == appVisit.entered;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in order pkg, revision, expires, entered, multiplying the running total
        // by 31 before each next field.
        return Boolean.hashCode(this.entered) + ((Long.hashCode(this.expires) + ((Long.hashCode(this.revision) + (this.pkg.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Visit(pkg=" + this.pkg + ", revision=" + this.revision + ", expires=" + this.expires + ", entered=" + this.entered + ")";
    }
}
