/*
 * Wraps one BigDecimal as an Expr value with equality and hash taken from it; BigDecimal equality
 * also compares scale, so 1.0 and 1.00 differ.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

import java.math.BigDecimal;

public final class LiteralExpr implements Expr {
    public final BigDecimal value;

    public LiteralExpr(final BigDecimal value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof LiteralExpr)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.value, ((LiteralExpr)other).value)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public String toString() {
        return "Literal(value=" + this.value + ")";
    }
}
