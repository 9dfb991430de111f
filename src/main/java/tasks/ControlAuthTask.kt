package tasks

import app.lorrevel.ui2.AccountIdentity
import app.lorrevel.ui2.ControlManager
import app.lorrevel.ui2.enableControl

/**
 * Kind 6: turns control on for the family website with the parent's identity (or the stored
 * approval when there is none). The website cannot log the parent out here, so a missing
 * approval is refused instead of asking for a new sign-in.
 */
class ControlAuthTask(
    private val manager: ControlManager,
    private val identity: AccountIdentity?,
    private val kind: Int,
) {
    suspend fun run(): Any = when (kind) {
        6 -> manager.deviceController.enableControl(identity, true)
        else -> throw IllegalArgumentException("unknown control task $kind")
    }
}
