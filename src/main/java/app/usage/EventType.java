/*
 * Kinds of usage event; ForegroundTracker dispatches on their ordinal, so declaration order
 * matters.
 */
package app.usage;

public enum EventType {
    APP_STARTED,
    APP_PAUSED,
    APP_STOPPED,
    SCREEN_OFF
}
