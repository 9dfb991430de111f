/*
 * Expression node wrapping one operand to be negated. Equality, hash and text form all come from
 * that operand.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class NegateExpression implements app.lorrevel.ui2.Expr {
    public final Expr value;

    public NegateExpression(Expr expr) {
        // A null operand is rejected here, so value is never null and hashCode can call it
        // directly.
        Intrinsics.checkNotNullParameter(expr, "value");
        this.value = expr;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NegateExpression)) {
            return false;
        }
        return Intrinsics.areEqual(this.value, ((NegateExpression) obj).value);
    }

    public final int hashCode() {
        return this.value.hashCode();
    }

    public final String toString() {
        // Wraps the operand's own toString, so nested nodes print recursively, for example
        // Negate(value=Negate(...)).
        return "Negate(value=" + this.value + ")";
    }
}
