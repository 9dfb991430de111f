package app.lorrevel.ui2

/** One line of the permission page: a title, its state, and whether it is done. */
data class PermissionRow(
    val title: String,
    val status: String,
    val ok: Boolean = false,
    val description: String? = null,
    val kind: PermissionKind? = null,
)
