package app.lorrevel.ui2;

/**
 * Marker interface with no members; VariableKey implements it.
 */
public interface SessionLog {
}
