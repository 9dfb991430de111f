/*
 * Adds nothing to IllegalStateException; only its type sets it apart.
 */
package app.lorrevel.ui2;

public final class ProbeStateException extends IllegalStateException {
}
