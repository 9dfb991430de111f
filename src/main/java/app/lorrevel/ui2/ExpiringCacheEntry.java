package app.lorrevel.ui2;

public final class ExpiringCacheEntry {
    public Long revision;

    public String token;

    public String grantedPage;

    public long grantDeadline;

    public boolean granted;

    public boolean verified;

    public long verifiedAt;

    public long tokenDeadline;

    /**
     * Leaves verifiedAt and tokenDeadline untouched; clearing revision alone is enough for isCurrent to
     * report false.
     */
    public final synchronized void reset() {
        revision = null;
        verified = false;
        token = null;
        grantedPage = null;
        grantDeadline = 0L;
        granted = false;
    }

    // True while an entry is held and the elapsed clock has not gone back before its verification.
    public final boolean isCurrent() {
        return revision != null && ((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue() >= verifiedAt;
    }
}
