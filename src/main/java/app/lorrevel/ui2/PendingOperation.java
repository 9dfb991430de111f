package app.lorrevel.ui2;

/**
 * An account flow the editor page started and has not claimed yet, with the elapsed-realtime
 * moment it expires.
 */
public final class PendingOperation {
    public final AccountFlow flow;
    public final long expiresAt;

    public PendingOperation(AccountFlow flow, long expiresAt) {
        this.flow = flow;
        this.expiresAt = expiresAt;
    }
}
