/*
 * Immutable value pairing an AccountIdentity with a token, a refresh string and an expires number,
 * with equality, hashing and text form built from all four fields. equals accepts null in any
 * field, but hashCode calls identity.hashCode() directly, so hashing needs a non-null identity.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class AccountSession {
    public final AccountIdentity identity;
    public final String token;
    public final String refresh;
    public final long expires;

    public AccountSession(AccountIdentity identity, String token, String refresh, long expires) {
        this.identity = identity;
        this.token = token;
        this.refresh = refresh;
        this.expires = expires;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AccountSession)) {
            return false;
        }
        AccountSession accountSession = (AccountSession) other;
        if (!Intrinsics.areEqual(this.identity, accountSession.identity)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.token, accountSession.token)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.refresh, accountSession.refresh)) {
            return false;
        }
        return this.expires == accountSession.expires;
    }

    public final int hashCode() {
        // Hashes identity, token and refresh in turn with multiplier 31. expires is then folded to
        // an int by XOR of its upper and lower 32 bits and added last.
        int combined = d1.c_2.a(d1.c_2.a(this.identity.hashCode() * 31, 31, this.token), 31, this.refresh);
        long expires = this.expires;
        return ((int) (expires ^ (expires >>> 32))) + combined;
    }

    public final String toString() {
        return "AccountSession(identity=" + this.identity + ", token=" + this.token + ", refresh=" + this.refresh + ", expires=" + this.expires + ")";
    }
}
