/*
 * Immutable value pairing a ControlAuthorization with an epoch and a save-after-start flag, with
 * equality, hashing and text built from all three fields.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class ControlStartApproval {
    public final ControlAuthorization authorization;
    public final long epoch;
    public final boolean saveAfterStart;

    public ControlStartApproval(ControlAuthorization controlAuthorization, long epoch, boolean saveAfterStart) {
        this.authorization = controlAuthorization;
        this.epoch = epoch;
        this.saveAfterStart = saveAfterStart;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ControlStartApproval)) {
            return false;
        }
        ControlStartApproval controlStartApproval = (ControlStartApproval) obj;
        // Authorization uses Intrinsics.areEqual, which is null-safe equals; epoch and the flag
        // compare by value, so two approvals are equal only when all three fields match.
        return Intrinsics.areEqual(this.authorization, controlStartApproval.authorization) && this.epoch == controlStartApproval.epoch && this.saveAfterStart == controlStartApproval.saveAfterStart;
    }

    @Override
    public final int hashCode() {
        // Hash is (authorization hash × 31 + epoch hash) × 31 + flag hash, which keeps it
        // consistent with equals.
        int authorizationHash = this.authorization.hashCode() * 31;
        int epochHash = (Long.hashCode(this.epoch) + authorizationHash) * 31;
        return Boolean.hashCode(this.saveAfterStart) + epochHash;
    }

    @Override
    public final String toString() {
        return "ControlStartApproval(authorization=" + this.authorization + ", epoch=" + this.epoch + ", saveAfterStart=" + this.saveAfterStart + ")";
    }
}
