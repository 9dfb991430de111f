/*
 * Value that pairs a list of argument names with an Expr body and is compared by both.
 */
package app.lorrevel.ui2;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class Definition {
    public final Object args;
    public final Expr body;

    public Definition(List argNames, Expr expr) {
        this.args = argNames;
        this.body = expr;
    }

    /**
     * Identity short-circuits to true. Otherwise args is compared with equals, so a null args
     * throws, while body goes through Intrinsics.areEqual, which tolerates null.
     */
    public final boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof Definition)) return false;
            Definition definition = (Definition) o;
            if (!this.args.equals(definition.args)) return false;
            if (!Intrinsics.areEqual(this.body, definition.body)) return false;
        }
        return true;
    }

    public final int hashCode() {
        return body.hashCode() + (this.args.hashCode() * 31);
    }

    public final String toString() {
        String string = "Definition(args=" + this.args + ", body=" + this.body + ")";
        return string;
    }
}
