/*
 * Unchecked IllegalStateException subtype that only hands its message to the superclass.
 */
package app.lorrevel.ui2;

public final class AnswerStateException extends IllegalStateException {
    public AnswerStateException(String message) {
        super(message);
    }
}
