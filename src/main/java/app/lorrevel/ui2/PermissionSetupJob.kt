/*
 * Performs one child-mode control action on the application's repository, chosen by caseIndex.
 * Case 0 confirms lock eligibility and returns a Result. Any other case releases the restriction
 * and returns its value, or a failed ControlResult if the release throws. The scope argument is
 * not used.
 */
package app.lorrevel.ui2

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.PermissionSetupActivity
import kotlinx.coroutines.CoroutineScope

class PermissionSetupJob(
    private val setupActivity: PermissionSetupActivity,
    private val `caseIndex`: Int,
) {
    suspend fun invoke(scope: CoroutineScope): Any? = when (caseIndex) {
        0 -> confirmLock()
        else -> releaseLock()
    }

    /**
     * A failing eligibility check is returned inside the Result rather than thrown to the caller.
     */
    private fun confirmLock(): Result<Unit> = kotlin.runCatching {
        ((setupActivity.applicationContext.applicationContext as MainApplication)
            .repositoryProvider.value as ChildModeController).confirmLockEligibility()
        kotlin.Unit
    }

    private fun releaseLock(): Any? {
        val result = kotlin.runCatching {
            ((setupActivity.applicationContext.applicationContext as MainApplication)
                .repositoryProvider.value as ChildModeController)
                .releaseRestriction()
        }
        // A failed release is returned as an unsuccessful LorreVelControlResult with a retry
        // message rather than thrown.
        return if (result.isFailure)
            ControlResult("解除失败，请查看授权情况后重试", false)
        else
            result.getOrThrow()
    }
}
