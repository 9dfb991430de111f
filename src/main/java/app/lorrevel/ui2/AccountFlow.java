/*
 * Holds six values for an account flow as an immutable object with value semantics: two instances
 * are equal when every field matches, hashCode mixes the same six fields, and toString prints them
 * all in declaration order. Only url is null-checked on construction.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class AccountFlow {
    public final String id;
    public final String secret;
    public final ManagementAction action;
    public final boolean nativeFlag;
    public final String url;
    public final long pinRevision;

    /**
     * url must be non-null or the Kotlin check throws NullPointerException; id and secret are not
     * checked here, yet equals and hashCode call methods on them.
     */
    public AccountFlow(String id, String secret, ManagementAction managementAction, boolean nativeFlag, String url, long pinRevision) {
        Intrinsics.checkNotNullParameter(url, "url");
        this.id = id;
        this.secret = secret;
        this.action = managementAction;
        this.nativeFlag = nativeFlag;
        this.url = url;
        this.pinRevision = pinRevision;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj instanceof AccountFlow)) {
            AccountFlow accountFlow = (AccountFlow) obj;
            // action is compared by reference and url with a null-tolerant comparison; id and
            // secret use equals.
            if (this.id.equals(accountFlow.id) && this.secret.equals(accountFlow.secret) && this.action == accountFlow.action && this.nativeFlag == accountFlow.nativeFlag && Intrinsics.areEqual(this.url, accountFlow.url) && this.pinRevision == accountFlow.pinRevision) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final int hashCode() {
        return Long.hashCode(this.pinRevision) + d1.c_2.a(d1.c_2.b((this.action.hashCode() + d1.c_2.a(this.id.hashCode() * 31, 31, this.secret)) * 31, 31, this.nativeFlag), 31, this.url);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("AccountFlow(id=");
        sb.append(this.id);
        sb.append(", secret=");
        sb.append(this.secret);
        sb.append(", action=");
        sb.append(this.action);
        sb.append(", native=");
        sb.append(this.nativeFlag);
        sb.append(", url=");
        sb.append(this.url);
        sb.append(", pinRevision=");
        sb.append(this.pinRevision);
        sb.append(")");
        return sb.toString();
    }
}
