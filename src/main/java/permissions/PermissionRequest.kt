package permissions

/** A pending runtime-permission request and the status it is checked against. */
class PermissionRequest(@JvmField val status: PermissionStatus)
