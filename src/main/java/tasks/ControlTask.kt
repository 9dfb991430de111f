package tasks

import app.lorrevel.ui2.ControlManager

/**
 * A check ControlManager runs while it starts control for the family website. Kind 4: whether
 * every permission the monitor needs is granted on this phone.
 */
class ControlTask(private val manager: ControlManager, private val kind: Int) {
    suspend fun run(): Any = when (kind) {
        4 -> manager.deviceController.hasAllPermissions()
        else -> throw IllegalArgumentException("unknown control task $kind")
    }
}
