/*
 * Immutable node of an expression tree: an operator string with left and right subexpressions.
 * Equality and hashing recurse into both children, so two trees are equal when their operators and
 * shapes match all the way down.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class BinaryExpr implements Expr {
    public final String op;
    public final Expr left;
    public final Expr right;

    public BinaryExpr(String string, Expr expr, Expr expr2) {
        // Both children must be non-null; op is not checked here.
        Intrinsics.checkNotNullParameter(expr, "left");
        Intrinsics.checkNotNullParameter(expr2, "right");
        this.op = string;
        this.left = expr;
        this.right = expr2;
    }

    public final boolean equals(Object object) {
        BinaryExpr binaryExpr;
        if (this == object) {
            return true;
        }
        if (!(object instanceof BinaryExpr)) {
            return false;
        }
        BinaryExpr binaryExpr2 = (BinaryExpr)object;
        if (!Intrinsics.areEqual(this.op, binaryExpr2.op)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.left, binaryExpr2.left)) {
            return false;
        }
        return Intrinsics.areEqual(this.right, (binaryExpr = (BinaryExpr)object).right);
    }

    public final int hashCode() {
        // Same as the usual 31-polynomial: (op·31 + left)·31 + right. This keeps the hash
        // consistent with equals, which compares the same three fields.
        return this.right.hashCode() + (this.left.hashCode() + this.op.hashCode() * 31) * 31;
    }

    public final String toString() {
        return "Binary(op=" + this.op + ", left=" + this.left + ", right=" + this.right + ")";
    }
}
