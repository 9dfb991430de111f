package app.lorrevel.ui2;

public final class ExpiringCacheEntry {
    public Long cachedAt;

    public String key;

    public String etag;

    public long size;

    public boolean dirty;

    public boolean pending;

    public long expiresAt;

    public long version;

    /**
     * Leaves expiresAt and version untouched; clearing cachedAt alone is enough for isExpired to
     * report false.
     */
    public final synchronized void reset() {
        cachedAt = null;
        pending = false;
        key = null;
        etag = null;
        size = 0L;
        dirty = false;
    }

    // True only while an entry is held and the clock has reached its expiry.
    public final boolean isExpired() {
        return cachedAt != null && ((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue() >= expiresAt;
    }
}
