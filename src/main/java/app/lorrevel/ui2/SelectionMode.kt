package app.lorrevel.ui2

/**
 * How the managed-app selection is resolved (AppManagementSelection.resolve dispatches on the
 * ordinal): CHECKED uses the picked lists, MONITOR_ALL monitors every installed app that is not
 * excluded or free, FREE_ALL frees every installed app that is not monitored.
 */
enum class SelectionMode {
    CHECKED,
    MONITOR_ALL,
    FREE_ALL,
}
