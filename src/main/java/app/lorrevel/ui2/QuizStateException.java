/*
 * An IllegalStateException subtype with no added fields or constructors.
 */
package app.lorrevel.ui2;

public final class QuizStateException extends IllegalStateException {
}
