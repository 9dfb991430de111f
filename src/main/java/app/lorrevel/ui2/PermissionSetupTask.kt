/*
 * Opens a system page for the permission setup screen through the next callback, with a parent
 * check in front of it. Kind 0 performs the opening. Any other kind decides whether to ask for
 * parent authentication first, open the page right away, or finish the activity.
 */
package app.lorrevel.ui2

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.PermissionSetupActivity

class PermissionSetupTask(
    val activity: PermissionSetupActivity,
    val next: () -> Any?,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // Does nothing while a runtime request is pending, the store is already enabled, or
            // the child-mode controller has pending state.
            0 -> if (!activity.runtimePending && !activity.store().isEnabled()) {
                val application = activity.applicationContext as MainApplication
                if (!(application.repositoryProvider.value as ChildModeController).hasPendingState()) {
                    try {
                        if (!activity.isParentVerified()) ParentAuthGate.grantAccess(PermissionSetupActivity::class.java.name)
                        cancelToast(activity)
                        activity.extraMessage = ""
                        next()
                    } catch (e: Exception) {
                        activity.runtimePending = false
                        activity.extraMessage = "未能打开系统页面，请重试，或在手机设置中找到自律宝。"
                        activity.updateUi(false)
                    }
                }
            }
            else -> {
                // Without parent verification, ask for it first and open the page afterwards
                val openTask = PermissionSetupTask(activity, next, 0)
                if (!activity.isParentVerified()) {
                    activity.requireParentAuth(openTask)
                } else if (!activity.isFirstRunSetup() || activity.canRunSetup()) {
                    openTask()
                } else {
                    // Reached when the parent is verified but the first-run guide has left its setup step.
                    activity.finish()
                }
            }
        }
    }

}
