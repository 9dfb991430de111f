package app.lorrevel.ui2

/** The permission page: its rows (not-done first), the device-admin state it read, and a note. */
data class PermissionPage(
    val rows: List<PermissionRow>,
    val admin: Any?,
    val note: String?,
) {
    /** Every required permission row is done (UsageTracker's "configured" check). */
    @JvmField val allGranted: Boolean = rows.all { it.ok || it.kind?.required != true }
}
