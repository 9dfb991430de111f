/*
 * Declares no methods, so implementing it only tags a type and adds no behavior.
 */
package app.lorrevel.ui2;

public interface Marker {
}
