package common

import app.lorrevel.ui2.neitherEnabled

/**
 * What the parent may change in the current control state.
 */
object Entitlements {
    /**
     * Managed apps can be changed only while control is fully off: no control session is active
     * or pending, and control is not merely paused. QuizHomeActivity gates the parent screens on
     * the same two flags.
     */
    @JvmStatic
    fun canManageApps(controlActive: Boolean, paused: Boolean): Boolean = neitherEnabled(controlActive, paused)
}
