/*
 * Immutable value pairing an AccountFlow with a token string; equals compares both fields, and
 * toString prints both.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class AccountChallenge {
    public final AccountFlow flow;
    public final String token;

    public AccountChallenge(AccountFlow accountFlow, String str) {
        this.flow = accountFlow;
        this.token = str;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AccountChallenge)) {
            return false;
        }
        AccountChallenge accountChallenge = (AccountChallenge) obj;
        if (!Intrinsics.areEqual(this.flow, accountChallenge.flow)) {
            return false;
        }
        return Intrinsics.areEqual(this.token, accountChallenge.token);
    }

    public final int hashCode() {
        // Computed as the token hash plus 31 times the flow hash, so it agrees with equals; unlike
        // equals, it throws if either field is null.
        return this.token.hashCode() + (this.flow.hashCode() * 31);
    }

    public final String toString() {
        return "AccountChallenge(flow=" + this.flow + ", token=" + this.token + ")";
    }
}
