/*
 * Immutable record of one device-policy reading: owner and admin flags, two nullable restriction
 * states, whether the platform supports the second one, and the errors met while reading.
 * isProtected turns these into a single verdict, and equality covers every field including the
 * error list.
 */
package device.admin;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class ProtectionSnapshot {

    public final boolean admin;

    public final boolean owner;

    public final Boolean uninstallBlocked;

    public final boolean supportsUserControl;

    public final Boolean userControlRestricted;

    public final ArrayList errors;

    /**
     * The first argument is owner and the second admin, the reverse of the field declaration
     * order.
     */
    public ProtectionSnapshot(boolean z, boolean z2, Boolean bool, Boolean bool2, boolean z3, ArrayList arrayList) {
        this.owner = z;
        this.admin = z2;
        this.uninstallBlocked = bool;
        this.userControlRestricted = bool2;
        this.supportsUserControl = z3;
        this.errors = arrayList;
    }

    public final boolean isProtected(boolean z) {
        // Protection requires owner, admin, support, no errors, and either both restrictions
        // exactly TRUE or the argument z. Null counts as not TRUE: uninstallBlocked TRUE with
        // userControlRestricted null is unprotected unless z is true.
        return this.owner && this.admin && this.supportsUserControl && this.errors.isEmpty() && ((Intrinsics.areEqual(this.uninstallBlocked, Boolean.TRUE) && Intrinsics.areEqual(this.userControlRestricted, Boolean.TRUE)) || z);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProtectionSnapshot)) {
            return false;
        }
        ProtectionSnapshot protectionSnapshot = (ProtectionSnapshot) obj;
        return this.owner == protectionSnapshot.owner && this.admin == protectionSnapshot.admin && Intrinsics.areEqual(this.uninstallBlocked, protectionSnapshot.uninstallBlocked) && Intrinsics.areEqual(this.userControlRestricted, protectionSnapshot.userControlRestricted) && this.supportsUserControl == protectionSnapshot.supportsUserControl && this.errors.equals(protectionSnapshot.errors);
    }

    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so the two
        // styles used here hash the same way.
        int iHashCode = ((Boolean.hashCode(this.owner) * 31) + (this.admin ? 1231 : 1237)) * 31;
        Boolean bool = this.uninstallBlocked;
        int iHashCode2 = (iHashCode + (bool == null ? 0 : bool.hashCode())) * 31;
        Boolean bool2 = this.userControlRestricted;
        return this.errors.hashCode() + ((((iHashCode2 + (bool2 != null ? bool2.hashCode() : 0)) * 31) + (this.supportsUserControl ? 1231 : 1237)) * 31);
    }

    public final String toString() {
        return "ProtectionSnapshot(owner=" + this.owner + ", admin=" + this.admin + ", uninstallBlocked=" + this.uninstallBlocked + ", userControlRestricted=" + this.userControlRestricted + ", supportsUserControl=" + this.supportsUserControl + ", errors=" + this.errors + ")";
    }
}
