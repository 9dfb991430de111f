package app.lorrevel.ui2

/**
 * Outcome of a control step (turning child mode on or off, applying or lifting a policy): whether
 * it succeeded, and the message to show when it did not.
 */
data class ControlResult(@JvmField val message: String, @JvmField val success: Boolean)
