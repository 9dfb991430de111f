package app.lorrevel.ui2;

/**
 * How the app selection applies: only the checked apps, every app except the exclusions, or every
 * app free. Stored and sent by its name.
 */
public enum SelectionMode {
    CHECKED,
    MONITOR_ALL,
    FREE_ALL,
}
