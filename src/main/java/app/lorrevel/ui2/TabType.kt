package app.lorrevel.ui2

/**
 * The two tabs of the managed-app screen. mode is the tab's "全部" choice.
 */
enum class TabType(@JvmField val title: String, @JvmField val description: String, @JvmField val mode: SelectionMode) {
    MONITOR("管控应用", "打开这些应用前需要先答题，使用时间按规则计算。", SelectionMode.MONITOR_ALL),
    FREE("免管控应用", "这些应用不受管控，随时可以使用。", SelectionMode.FREE_ALL),
}
