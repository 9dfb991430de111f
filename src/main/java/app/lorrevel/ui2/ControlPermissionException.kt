package app.lorrevel.ui2

/** Control cannot switch because a permission the monitor needs is missing. */
class ControlPermissionException(message: String) : IllegalStateException(message)
