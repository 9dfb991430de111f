package app.lorrevel.ui2;

/**
 * Carries no message and no extra state.
 */
public final class IllegalAppStateException2 extends IllegalStateException {
}
