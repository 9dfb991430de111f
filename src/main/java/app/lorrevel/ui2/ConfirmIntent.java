/*
 * Wraps one non-null Intent as a Marker value whose equality, hash and string form all delegate to
 * that intent; toString labels it Confirm.
 */
package app.lorrevel.ui2;

import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class ConfirmIntent implements Marker {
    public final Intent intent;

    public ConfirmIntent(final Intent intent) {
        // A null intent throws here rather than later in hashCode.
        Intrinsics.checkNotNullParameter(intent, "intent");
        this.intent = intent;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof ConfirmIntent)) {
            return false;
        }
        return Intrinsics.areEqual(this.intent, ((ConfirmIntent)other).intent);
    }

    @Override
    public int hashCode() {
        return this.intent.hashCode();
    }

    @Override
    public String toString() {
        return "Confirm(intent=" + this.intent + ")";
    }
}
