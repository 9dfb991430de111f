/*
 * Empty marker interface with no methods; implementing it only places a class under this type.
 */
package app.lorrevel.ui2;

public interface MarkerState {
}
