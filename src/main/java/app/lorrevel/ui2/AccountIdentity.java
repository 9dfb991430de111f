/*
 * Immutable value pairing an account uid with a phone number, compared field by field and printed
 * as "AccountIdentity(uid=..., phone=...)".
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class AccountIdentity {
    public final String uid;
    public final String phone;

    public AccountIdentity(String uid, String phone) {
        this.uid = uid;
        this.phone = phone;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AccountIdentity)) {
            return false;
        }
        AccountIdentity other = (AccountIdentity) obj;
        if (!Intrinsics.areEqual(this.uid, other.uid)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.phone, other.phone)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Mixes uid, multiplied by 31, with phone, so both fields must be non-null here even
        // though equals accepts nulls.
        return this.phone.hashCode() + (this.uid.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "AccountIdentity(uid=" + this.uid + ", phone=" + this.phone + ")";
    }
}
