/*
 * Keeps one process-wide parent-verification state in a single ExpiringCacheEntry, and every
 * access is synchronized on that entry. verifyUser starts a session tied to a snapshot number, and
 * isAuthorized and isAccessGranted then require that same snapshot and a passing isCurrent.
 * issueToken and grantAccess need a verified session first, and consumeToken accepts an issued
 * token once, before its deadline.
 */
package app.lorrevel.ui2;

import java.util.UUID;

public final class ParentAuthGate {
    public static final ParentAuthGate instance = new ParentAuthGate();

    public static final ExpiringCacheEntry state;

    static {
        ElapsedRealtimeFunction elapsedRealtimeFunction = ElapsedRealtimeFunction.ELAPSED_REALTIME;
        state = new ExpiringCacheEntry();
    }

    public static final boolean isAuthorized(long snapshot) {
        ExpiringCacheEntry entry = state;
        synchronized (entry) {
            // Any mismatch in the snapshot, an unset snapshot, or a failed isCurrent check wipes
            // the whole entry, not just this answer.
            if (entry.isCurrent() && entry.revision != null && entry.revision.longValue() == snapshot) {
                // A passing check returns verified without changing the entry, so repeated checks
                // keep the session.
                return entry.verified;
            }
            entry.reset();
            return false;
        }
    }

    public static final void reset() {
        state.reset();
    }

    public static final boolean consumeToken(String token) {
        ExpiringCacheEntry entry = state;
        synchronized (entry) {
            if (entry.verified && entry.isCurrent()) {
                // Expiry is checked before the comparison, so an expired token is refused even
                // when it matches, and it stays stored.
                if (((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue() >= entry.tokenDeadline) {
                    return false;
                }
                if (token != null && token.equals(entry.token)) {
                    // Clearing the token makes it single use; a wrong token leaves the stored one
                    // in place.
                    entry.token = null;
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Throws unless verifyUser has run first and the entry still passes isCurrent.
     */
    public static final void grantAccess(String nonce) {
        ExpiringCacheEntry entry = state;
        synchronized (entry) {
            if (entry.verified && entry.isCurrent()) {
                // The nonce is stored, but isAccessGranted checks only that it is non-null, not
                // its value.
                entry.grantedPage = nonce;
                // Access stays granted for two minutes.
                entry.grantDeadline = ((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue() + 120000;
                entry.granted = true;
            } else {
                throw new IllegalStateException("请先验证家长密码");
            }
        }
    }

    public static final boolean isAccessGranted(long snapshot) {
        ExpiringCacheEntry entry = state;
        synchronized (entry) {
            // Unlike isAuthorized, a failed check here leaves the entry untouched.
            boolean result = entry.revision != null && entry.revision.longValue() == snapshot && entry.isCurrent() && entry.granted && entry.grantedPage != null && ((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue() < entry.grantDeadline;
            return result;
        }
    }

    public static final String issueToken() {
        ExpiringCacheEntry entry = state;
        synchronized (entry) {
            if (!entry.verified || !entry.isCurrent()) {
                throw new IllegalStateException("请先验证家长密码");
            }
            // The token is valid for thirty seconds.
            entry.tokenDeadline = ((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue() + 30000;
            // Each call replaces any earlier token and restarts the thirty-second window.
            String it = UUID.randomUUID().toString();
            entry.token = it;
            return it;
        }
    }

    public static final void verifyUser(long snapshot) {
        ExpiringCacheEntry entry = state;
        synchronized (entry) {
            // Reset runs before the new values are written, so it cannot wipe them.
            entry.reset();
            entry.revision = Long.valueOf(snapshot);
            entry.verifiedAt = ((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue();
            entry.verified = true;
        }
    }
}
