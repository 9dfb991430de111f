/*
 * Turns child control on or off for one activity. It holds the launcher gate while the enable or
 * disable call runs on the IO dispatcher, then updates navigation and the UI from the result. A
 * permission failure opens a dialog, cancellation is rethrown, and any other exception becomes a
 * message. finishSwitch always runs from the finally block: it releases only what the flags say
 * was taken, then refreshes the activity.
 */
package app.lorrevel.ui2

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.ChildHomeActivity
import app.velbetra.android.lorrevel.CompatibleChildHomeActivity
import dialogs.showPermissionDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.CancellationException

class ChildModeSwitchTask(
    private val activity: ChildHomeActivity,
    private val enable: Boolean,
    private val request: AccountIdentity?,
) {
    suspend fun run() {
        val helper = LorreVelHelper.sharedInstance
        val app = activity.applicationContext as MainApplication
        val launcherProvider = app.launcherProvider.value
        // These flags record what cleanup is owed. gateAcquired is set only after lock returns, so
        // a failed lock is never unlocked.
        var gateAcquired = false
        var releaseCoordinator = false
        try {
            launcherProvider.gate.lock(enable)
            gateAcquired = true
            val session = activity.getSessionState2()
            // Read before the switch because a successful switch calls ParentAuthGate.reset, which
            // would clear this check.
            val isParentSession = ParentAuthGate.isAuthorized(activity.session.authRevision)

            val result = if (enable) {
                // NonCancellable lets enable or disable finish even if the caller is cancelled
                // partway.
                withContext(Dispatchers.IO + NonCancellable) {
                    session.enableControl(request, false)
                }
            } else {
                withContext(Dispatchers.IO + NonCancellable) {
                    activity.disableControl()
                }
            }
            if (!result.success) {
                activity.showMessage(result.message)
            } else {
                ParentAuthGate.reset()
                if (enable) {
                    val activated = activity.handleControlEnabled()
                    if (activated) {
                        // Returning still runs the finally block, with releaseCoordinator left
                        // false.
                        return
                    }
                    if (isParentSession) {
                        LorreVelHelper.launchHome(helper, activity)
                    }
                }
                if (!enable) {
                    // Only a successful disable makes finishSwitch call release on the provider.
                    releaseCoordinator = true
                    val mainApp = activity.applicationContext as MainApplication
                    mainApp.repository.removeButton()
                    ServiceRegistry.closeQuizCard?.invoke()
                    if (activity is CompatibleChildHomeActivity) {
                        LorreVelHelper.launchHome(helper, activity)
                        activity.finish()
                    } else if (isParentSession) {
                        helper.goHome(activity)
                    }
                }
            }
        } catch (e: ControlPermissionException) {
            // Control needs a permission first: ask the user to grant it
            showPermissionDialog(activity, ControlAction.ENABLE) { activity.openPermissionSettings() }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general Exception catch so it is never shown as
            // an error message.
            throw e
        } catch (e: Exception) {
            // Applies the restriction when enabling failed after the gate was taken but pending
            // session state remains.
            if (gateAcquired && enable && activity.getSessionState2().hasPendingState()) {
                withContext(Dispatchers.IO) {
                    activity.getSessionState2().applyRestriction()
                }
            }
            // An IOException while enabling gets one of two messages, depending on whether a
            // network is active. Any other failure uses the exception's own message or a default.
            val message = if (enable && e is IOException && !NetworkMonitor.get(activity).hasActiveNetwork()) {
                "\u624b\u673a\u6ca1\u8fde\u4e0a\u7f51\u3002\u8bf7\u8fde\u63a5\u80fd\u4e0a\u7f51\u7684 Wi-Fi\uff0c\u6216\u6253\u5f00\u79fb\u52a8\u6570\u636e\u3002 \u8fde\u4e0a\u540e\u518d\u8bd5\u3002"
            } else if (enable && e is IOException) {
                "\u6682\u65f6\u8fde\u4e0d\u4e0a\u5bb6\u957f\u8d26\u53f7\u670d\u52a1\uff0c\u7ba1\u63a7\u8fd8\u6ca1\u5f00\u542f\u3002\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002"
            } else {
                e.message ?: "\u8fd9\u6b21\u6ca1\u80fd\u5207\u6362\u7ba1\u63a7\uff0c\u8bf7\u5bb6\u957f\u7a0d\u540e\u518d\u8bd5\u3002"
            }
            activity.showMessage(message)
        } finally {
            finishSwitch(launcherProvider, gateAcquired, releaseCoordinator)
        }
    }

    private fun finishSwitch(
        launcherProvider: UpdateManager,
        gateAcquired: Boolean,
        releaseCoordinator: Boolean,
    ) {
        if (gateAcquired) {
            launcherProvider.gate.unlock()
        }
        if (releaseCoordinator) {
            launcherProvider.release()
        }
        // Clears the switching flag and hides the progress indicator on every path, whether the
        // switch worked or failed.
        activity.isSwitching = false
        activity.showSwitchProgress(false)
        activity.updateStatus()
        activity.updateControls()
        activity.reloadState()
    }
}
