/*
 * Three session states with no extra data.
 */
package app.lorrevel.ui2;

public enum SessionState {
    READY,
    RECOVERING,
    LIMITED;

}
