/*
 * Immutable value object for a parental-control authorization check. It records the uid and
 * device, a strong flag, two long timestamps and an int boot value. toJson writes the fields under
 * their own names, and equals and hashCode compare all six fields, so two checks with identical
 * values are interchangeable as map keys.
 */
package app.lorrevel.ui2;

import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class ControlAuthorization {
    public final String device;
    public final String uid;
    public final boolean strong;
    public final long checkedAt;
    public final long elapsedAt;
    public final int boot;

    public ControlAuthorization(String uid, String device, boolean strong, long checkedAt, long elapsedAt, int boot) {
        // Only device is null-checked, so uid may arrive as null.
        Intrinsics.checkNotNullParameter(device, "device");
        this.uid = uid;
        this.device = device;
        this.strong = strong;
        this.checkedAt = checkedAt;
        this.elapsedAt = elapsedAt;
        this.boot = boot;
    }

    public final JSONObject toJson() throws JSONException {
        // With org.json, putting a null uid removes the key, so a null uid leaves no "uid" entry
        // in the output.
        return new JSONObject().put("uid", uid).put("device", device).put("strong", strong).put("checkedAt", checkedAt).put("elapsedAt", elapsedAt).put("boot", boot);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // Each field is compared in the same order hashCode folds it in, which keeps equal objects
        // hashing alike.
        if (!(o instanceof ControlAuthorization)) return false;
        ControlAuthorization other = (ControlAuthorization) o;
        if (!Intrinsics.areEqual(this.uid, other.uid)) return false;
        if (!Intrinsics.areEqual(this.device, other.device)) return false;
        if (this.strong != other.strong) return false;
        if (this.checkedAt != other.checkedAt) return false;
        if (this.elapsedAt != other.elapsedAt) return false;
        return this.boot == other.boot;
    }

    @Override
    public final int hashCode() {
        // A null uid hashes as 0, since the constructor only passes device to Intrinsics.checkNotNullParameter.
        int hash = d1.c_2.b(d1.c_2.a((this.uid == null ? 0 : this.uid.hashCode()) * 31, 31, this.device), 31, this.strong);
        // Each later field adds its hash to the running value and multiplies by 31. boot is added
        // last without a multiply.
        int h = (Long.hashCode(this.checkedAt) + hash) * 31;
        int h1 = (Long.hashCode(this.elapsedAt) + h) * 31;
        return Integer.hashCode(this.boot) + h1;
    }

    @Override
    public final String toString() {
        return "ControlAuthorization(uid=" + uid + ", device=" + device + ", strong=" + strong + ", checkedAt=" + checkedAt + ", elapsedAt=" + elapsedAt + ", boot=" + boot + ")";
    }
}
