/*
 * Three constants with ordinals HOME 0, OVERVIEW 1, UNKNOWN 2; reordering them changes ordinal()
 * and values().
 */
package app.lorrevel.ui2;

public enum HomeTab {
    HOME,
    OVERVIEW,
    UNKNOWN
}
