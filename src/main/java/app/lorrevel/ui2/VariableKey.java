/*
 * Expr that names a variable by its key, with equality and hash taken from the key alone.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class VariableKey implements Expr {
    public final String key;

    public VariableKey(String key) {
        // The key is not null-checked, so a null key makes hashCode throw NullPointerException
        // while equals still works through Intrinsics.areEqual.
        this.key = key;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return (other instanceof VariableKey) && Intrinsics.areEqual(this.key, ((VariableKey) other).key);
    }

    @Override
    public final int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public final String toString() {
        return "Variable(key=" + this.key + ")";
    }
}
