package common

import app.lorrevel.ui2.neitherEnabled

/**
 * What the parent may change in the current control state.
 */
object Entitlements {
    /**
     * Managed apps can be changed only while control is fully off: no control session is active
     * or pending (ChildModeController.hasPendingState) and the gate is not enabled
     * (LorreVel.isEnabled). The parent home and the cloud-sync switch check the same two flags.
     */
    @JvmStatic
    fun canManageApps(controlActive: Boolean, gateEnabled: Boolean): Boolean = neitherEnabled(controlActive, gateEnabled)
}
