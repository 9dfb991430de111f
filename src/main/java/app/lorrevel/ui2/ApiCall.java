/*
 * Names a call by key with its argument list, usable as an Expr node and as a map or set key since
 * equality and hashing cover both fields.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;

public final class ApiCall implements Expr {
    public final ArrayList args;
    public final String key;

    public ApiCall(String str, ArrayList arrayList) {
        this.key = str;
        this.args = arrayList;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        boolean z;
        if (this != obj) {
            if (obj instanceof ApiCall) {
                ApiCall apiCall = (ApiCall) obj;
                if (this.key.equals(apiCall.key) && this.args.equals(apiCall.args)) {
                    z = true;
                    return z;
                }
            }
            z = false;
            return z;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Combines the fields as key.hashCode() * 31 + args.hashCode(), so two calls with equal
        // keys and equal argument lists hash alike.
        return this.args.hashCode() + (this.key.hashCode() * 31);
    }

    /**
     * Prints with the label Call rather than the class name.
     */
    public final String toString() {
        return "Call(key=" + this.key + ", args=" + this.args + ')';
    }
}
