/*
 * Pairs a managed application with a text detail as an AppSelectionItem, with value equality and
 * hashing over both fields.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class Candidate implements common.AppSelectionItem {
    public final ManagedApplication app;
    public final String detail;

    /**
     * Only detail is null-checked here, but hashCode calls app.hashCode(), so app must be non-null
     * for hashing.
     */
    public Candidate(ManagedApplication app, String detail) {
        Intrinsics.checkNotNullParameter(detail, "detail");
        this.app = app;
        this.detail = detail;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Candidate)) {
            return false;
        }
        Candidate candidate = (Candidate) other;
        if (!Intrinsics.areEqual(this.app, candidate.app)) {
            return false;
        }
        return Intrinsics.areEqual(this.detail, candidate.detail);
    }

    public final int hashCode() {
        // Computes app hash times 31 plus detail hash, over the same two fields equals compares,
        // so equal candidates hash alike.
        return this.detail.hashCode() + (this.app.hashCode() * 31);
    }

    public final String toString() {
        return "Candidate(app=" + this.app + ", detail=" + this.detail + ")";
    }
}
