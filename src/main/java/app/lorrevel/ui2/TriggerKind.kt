package app.lorrevel.ui2

/**
 * Why the child is sent back home: TIME when the daily time is used up, SCHEDULE when the play
 * window is closed. LorreVelHelper.launchHome puts the name in the "lorrevel.returnHint" extra.
 */
enum class TriggerKind {
    TIME,
    SCHEDULE,
}
