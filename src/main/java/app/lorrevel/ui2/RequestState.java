/*
 * Two-state marker for a request: waiting or finished.
 */
package app.lorrevel.ui2;

public enum RequestState {
    PENDING,
    DONE
}
