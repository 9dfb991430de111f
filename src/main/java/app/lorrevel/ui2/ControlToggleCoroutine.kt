/*
 * Enables child-mode control as an extension of ChildModeController through a chain of checks that
 * each throw with a user-facing message before any state changes: the status message, a pending or
 * already-enabled gate, the launch check, the device-owner lock and parent-account service
 * configuration. It then gets a ControlStartApproval in one of two ways. With a parent identity,
 * it verifies that identity under the manager's session and owner locks; without one, it reuses
 * the manager's current approval. Permissions and the parent PIN are checked next. Only then,
 * under this controller's lock, does it start the lock and record the approval. The
 * ServiceRegistry change listener runs only after a successful result, outside that lock.
 */
package app.lorrevel.ui2

import android.os.SystemClock
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.QuizActivity
import app.velbetra.android.service.MonitorService
import cn.zilvbaoapp.android.R

/** 依次校验套餐、授权、家长账号与权限后开启管控；成功时通知管控状态已变更。 */
internal fun ChildModeController.enableControl(
    parentIdentity: AccountIdentity?,
    preventLogout: Boolean,
): ControlResult {
    // Runs before statusMessage is read, and a non-empty statusMessage aborts enabling with that
    // text as the exception message.
    initializeState()
    val gateStore = LorreVel.helper.getGateStore(appContext)
    if (statusMessage.isNotEmpty()) {
        throw IllegalStateException(statusMessage)
    }
    if (hasPendingState() || gateStore.isEnabled()) {
        throw IllegalStateException("管控已开启或正在切换")
    }
    getLaunchCheckMessage()?.let { message ->
        throw IllegalStateException(message)
    }
    if (!isDeviceOwnerLocked()) {
        throw IllegalStateException(
            appContext.getString(R.string.lorrevel_control_device_authorization_required)
        )
    }
    val parentAccountManager =
        (appContext as MainApplication).receiverProvider.value
    if (!parentAccountManager.isServiceConfigured()) {
        throw IllegalStateException("家长账号服务尚未配置")
    }

    val approval =
        if (parentIdentity != null) {
            synchronized(parentAccountManager.sessionLock) {
                parentAccountManager.checkIdentity(parentIdentity)
                val verifiedSession = parentAccountManager.loadSession()
                val verifiedIdentity = verifiedSession?.identity
                // Unless preventLogout is set, the session loaded after checkIdentity must have
                // the same uid. A missing session also fails, because a null uid never equals
                // parentIdentity.uid.
                if (!preventLogout && verifiedIdentity?.uid != parentIdentity.uid) {
                    throw ParentLoginRequiredException("家长账号已变更，请重新验证")
                }
                // sameParent is true when no session was loaded or its uid matches. With
                // preventLogout set, a different uid gets past the check above and yields
                // sameParent false.
                val sameParent =
                    verifiedIdentity == null || verifiedIdentity.uid == parentIdentity.uid
                synchronized(parentAccountManager.ownerLock) {
                    ControlStartApproval(
                        ControlAuthorization(
                            parentIdentity.uid,
                            parentAccountManager.deviceIdSource.value as String,
                            true,
                            System.currentTimeMillis(),
                            SystemClock.elapsedRealtime(),
                            parentAccountManager.getBootCount(),
                        ),
                        parentAccountManager.stateVersion,
                        sameParent,
                    )
                }
            }
        } else {
            // Without an identity, the manager's stored approval is reused. When there is none,
            // preventLogout turns the gap into an error instead of a fresh-session account action.
            parentAccountManager.currentApproval()
                ?: if (preventLogout) {
                    throw IllegalStateException("设备授权已到期，请重新点击开启并联网验证家长账号。")
                } else {
                    parentAccountManager.withFreshSession(
                        AccountAction(parentAccountManager, 0)
                    ) as ControlStartApproval
                }
        }

    if (!hasAllPermissions()) {
        throw ControlPermissionException("请先在「设置 → 管控授权 → 查看授权情况」补齐必要权限")
    }
    if (!gateStore.hasPin()) {
        throw IllegalStateException("开启管控前，请先在「设置 → 管理密码」设置家长密码")
    }

    val result =
        synchronized(this) {
            // The launch check is repeated inside synchronized(this), so the result reflects state
            // seen under the lock rather than only the unlocked check at the top.
            getLaunchCheckMessage()?.let { message ->
                throw IllegalStateException(message)
            }
            parentAccountManager.checkApproval(approval)
            val canControl = startLock()
            if (canControl.success) {
                pendingResult = approval
                // The quiz gate starts timing with the lock (applyRestriction's ActionTask kind 2 stops it).
                val usage = runCatching { QuotaCalculator(appContext, gateStore).computeUsage() }
                    .getOrElse { UsageSnapshot(gateStore.getCarriedMillis(), gateStore.getQuotaFloor()) }
                // If computing usage throws, the snapshot falls back to the store's carried millis
                // and quota floor, and those become the total and round values written here.
                gateStore.updateState(ResumeTransform(true, gateStore, usage.totalMillis, usage.roundMillis, false))
                // Even when canControl succeeds, the result fails while MonitorService is not
                // running and cannot be started. Plan defaults are still applied, and their failure message takes
                // priority. pendingParentApproval stays set in this case.
                if (!MonitorService.isRunning(appContext) && !MonitorService.start(appContext)) {
                    val applyResult = applyRestriction()
                    ControlResult(
                        message = if (applyResult.success) {
                            "监控服务未启动，请重新打开示例应用后重试"
                        } else {
                            applyResult.message
                        },
                        success = false,
                    )
                } else {
                    canControl
                }
            } else {
                canControl
            }
        }
    if (result.success) {
        ServiceRegistry.changeListener?.invoke()
    }
    return result
}
