/*
 * Value object that pairs a hash string with an integer index. It compares and hashes by both
 * fields and serializes to a two-element JSON array.
 */
package app.lorrevel.ui2;

import org.json.JSONArray;
import kotlin.jvm.internal.Intrinsics;

public final class BankMark {
    public final String hash;
    public final int index;

    public BankMark(int i, String str) {
        Intrinsics.checkNotNullParameter(str, "hash");
        this.hash = str;
        this.index = i;
    }

    /**
     * The result is [hash, index]; for example hash "ab" with index 3 gives ["ab",3].
     */
    public final JSONArray toJsonArray() {
        return new JSONArray().put(this.hash).put(this.index);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BankMark)) {
            return false;
        }
        BankMark bankMark = (BankMark) obj;
        if (!Intrinsics.areEqual(this.hash, bankMark.hash)) {
            return false;
        }
        return this.index == bankMark.index;
    }

    @Override
    public final int hashCode() {
        // This equals 31 × hash.hashCode() + index, so two marks that are equal under equals
        // always get the same hash code.
        return Integer.hashCode(this.index) + (this.hash.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "PrivateBankMark(hash=" + this.hash + ", index=" + this.index + ")";
    }
}
