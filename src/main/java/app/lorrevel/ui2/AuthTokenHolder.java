/*
 * Keeps a bearer token tied to an authority and an expiry, and checks request header values
 * against it under the object's lock.
 */
package app.lorrevel.ui2;

import java.security.MessageDigest;
import java.security.SecureRandom;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class AuthTokenHolder {
    public final SecureRandom random = new SecureRandom();
    public String token = "";
    public long expiresAt = -1;
    public String authority = "";

    public final synchronized boolean isAuthorized(String authority, Long l, String str) {
        Intrinsics.checkNotNullParameter(authority, "authority");
        // Passes only when a token is set, the authority matches, the expiry matches if one is
        // given, and the header equals "Bearer " plus the token. MessageDigest.isEqual compares
        // bytes in time that does not depend on where they differ, and a null header is treated as
        // empty.
        return this.token.length() > 0 && Intrinsics.areEqual(this.authority, authority) && (l == null || this.expiresAt == l.longValue()) && MessageDigest.isEqual(("Bearer " + this.token).getBytes(Charsets.UTF_8), (str == null ? "" : str).getBytes(Charsets.UTF_8));
    }

    /**
     * Only the token is cleared. An empty token alone is enough to make isAuthorized false.
     */
    public final synchronized void clearToken() {
        this.token = "";
    }
}
