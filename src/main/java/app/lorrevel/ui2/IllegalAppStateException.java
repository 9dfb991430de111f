/*
 * An IllegalStateException subtype that callers can catch apart from other illegal-state errors.
 */
package app.lorrevel.ui2;

public final class IllegalAppStateException extends IllegalStateException {
    public IllegalAppStateException() {
    }

    public IllegalAppStateException(String message) {
        super(message);
    }
}
