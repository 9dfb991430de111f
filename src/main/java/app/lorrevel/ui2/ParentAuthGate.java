package app.lorrevel.ui2;

import java.util.UUID;

/**
 * This holds the process-wide parent authorization. Every method locks the single state entry, so
 * checks and updates do not interleave.
 */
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
            // Any mismatch in the snapshot, an unset snapshot, or a failed isExpired check wipes
            // the whole entry, not just this answer.
            if (entry.isExpired() && entry.cachedAt != null && entry.cachedAt.longValue() == snapshot) {
                return entry.pending;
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
            if (entry.pending && entry.isExpired()) {
                // Tokens time out on the elapsed-realtime clock. One issued at 1,000,000 ms stops
                // working at 1,030,000 ms.
                if (((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue() >= entry.version) {
                    return false;
                }
                if (token != null && token.equals(entry.key)) {
                    // The key is cleared on first use, so each token can be consumed only once.
                    entry.key = null;
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Throws unless verifyUser has run first and the entry still passes isExpired.
     */
    public static final void grantAccess(String nonce) {
        ExpiringCacheEntry entry = state;
        synchronized (entry) {
            if (entry.pending && entry.isExpired()) {
                entry.etag = nonce;
                // Access stays granted for two minutes.
                entry.size = ((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue() + 120000;
                entry.dirty = true;
            } else {
                throw new IllegalStateException("请先验证家长密码");
            }
        }
    }

    public static final boolean isAccessGranted(long snapshot) {
        ExpiringCacheEntry entry = state;
        synchronized (entry) {
            // All conditions must hold: same snapshot, verified state, a granted nonce, and a time
            // before the two-minute deadline.
            boolean result = entry.cachedAt != null && entry.cachedAt.longValue() == snapshot && entry.isExpired() && entry.dirty && entry.etag != null && ((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue() < entry.size;
            return result;
        }
    }

    public static final String issueToken() {
        ExpiringCacheEntry entry = state;
        synchronized (entry) {
            if (!entry.pending || !entry.isExpired()) {
                throw new IllegalStateException("请先验证家长密码");
            }
            // The token is valid for thirty seconds.
            entry.version = ((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue() + 30000;
            // A new token replaces any earlier one that has not been used.
            String it = UUID.randomUUID().toString();
            entry.key = it;
            return it;
        }
    }

    public static final void verifyUser(long snapshot) {
        ExpiringCacheEntry entry = state;
        synchronized (entry) {
            // The reset drops any old token or grant before the new snapshot is bound.
            entry.reset();
            entry.cachedAt = Long.valueOf(snapshot);
            entry.expiresAt = ((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue();
            entry.pending = true;
        }
    }
}
