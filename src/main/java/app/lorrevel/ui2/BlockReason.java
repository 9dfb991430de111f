/*
 * Seven block reasons, NONE among them, as plain enum constants.
 */
package app.lorrevel.ui2;

public enum BlockReason {
    NONE,
    QUIZ,
    DAILY_LIMIT,
    PENALTY,
    SCHEDULE,
    PREPARE,
    PARENT_PAUSE,
}
