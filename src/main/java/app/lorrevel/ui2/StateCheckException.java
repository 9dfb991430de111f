/*
 * Unchecked state error carrying only the caller's message.
 */
package app.lorrevel.ui2;

public final class StateCheckException extends IllegalStateException {
    public StateCheckException(String message) {
        super(message);
    }
}
