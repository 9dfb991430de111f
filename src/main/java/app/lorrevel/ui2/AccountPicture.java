/*
 * Immutable value object that bundles an AccountFlow, a string id and a Bitmap. Equality, hashing
 * and the text form all cover those three fields.
 */
package app.lorrevel.ui2;

import android.graphics.Bitmap;
import kotlin.jvm.internal.Intrinsics;

public final class AccountPicture {
    public final String id;
    public final Bitmap image;
    public final AccountFlow flow;

    /**
     * The parameters are named status and name, but they fill flow and id. Callers must pass the
     * flow first, then the id, then the image.
     */
    public AccountPicture(AccountFlow status, String name, Bitmap image) {
        this.flow = status;
        this.id = name;
        this.image = image;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AccountPicture)) return false;
        AccountPicture that = (AccountPicture) other;
        return Intrinsics.areEqual(this.flow, that.flow)
                && Intrinsics.areEqual(this.id, that.id)
                && Intrinsics.areEqual(this.image, that.image);
    }

    @Override
    public final int hashCode() {
        // The hash folds in flow and then id, and the image hash is added last. Any two pictures
        // that are equal by equals() therefore hash alike.
        int result = d1.c_2.a(this.flow.hashCode() * 31, 31, this.id);
        return this.image.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "AccountPicture(flow=" + this.flow + ", id=" + this.id + ", image=" + this.image + ")";
    }
}
