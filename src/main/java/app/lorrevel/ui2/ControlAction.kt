package app.lorrevel.ui2

/** What the parent was doing when a permission turned out to be missing. */
enum class ControlAction {
    ENABLE,
}
