/*
 * Unchecked IllegalStateException subtype whose constructor just forwards the message upward.
 */
package app.lorrevel.ui2;

public final class CheckStateException extends IllegalStateException {
    public CheckStateException(String message) {
        super(message);
    }
}
