package app.lorrevel.ui2;

/** Which overlay an app gets: not selected, time used up, penalty, outside the schedule, not yet prepared, or paused by the parent. */
public enum OverlayKind {
    UNSELECTED,
    TIME,
    PENALTY,
    SCHEDULE,
    PREPARE,
    PARENT_PAUSE,
}
