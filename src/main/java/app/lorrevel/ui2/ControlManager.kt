/*
 * Switches parental control on or off on the device and reports the resulting state as a JSON
 * snapshot. startControl holds the update gate and the volatile changing flag for the whole
 * switch. Turning off applies the device restriction and returns. Turning on runs a chain of
 * checks, an authorization handshake and a poll of up to 8 seconds for the phone's confirmation,
 * and if the handshake or the poll fails it rolls back through the same restriction call.
 * buildStatus reads the device controller, the stored settings and the blocker check to pick one
 * state name and message, and it is also called for status requests outside a switch.
 */
package app.lorrevel.ui2

import android.app.KeyguardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import app.velbetra.android.MainApplication
import app.velbetra.android.service.MonitorService
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import permissions.PermissionStatus
import tasks.ControlAuthTask
import tasks.ControlTask
import monitor.DispatchTask as UiTask
import app.lorrevel.ui2.ResumeTransform as ControlStateEdit

/**
 * 开启 / 关闭管控，并生成当前管控状态的快照。
 */
class ControlManager(
    val context: Context,
    val settings: LorreVel,
    val tracker: QuotaCalculator,
) {
    /**
     * These three collaborators are read from the application's providers when the manager is
     * built; each cast throws if a provider holds another type.
     */
    val deviceController = (context.applicationContext as MainApplication).repositoryProvider.value
    val monitorService = (context.applicationContext as MainApplication).launcherProvider.value as UpdateManager
    val parentAccountManager = (context.applicationContext as MainApplication).receiverProvider.value as ParentAccountManager
    val guard = PermissionStatus(context)
    /**
     * Volatile so that buildStatus, which is not synchronized, sees a switch in progress from
     * another thread; it is true only between the gate lock and the finally block of startControl.
     */
    @Volatile var changing = false

    /**
     * [allowSystemDialog] 为 false 时关闭管控，为 true 时开启管控；成功时返回最新的状态快照。
     */
    @Synchronized
    fun startControl(allowSystemDialog: Boolean, publicKey: AccountIdentity?): JSONObject {
        // This check runs before the try, so a rejection here leaves both the flag and the gate
        // untouched. Because the method is synchronized, a caller on another thread waits for the
        // monitor instead, so this check only trips for a call that re-enters on the thread
        // already inside.
        if (changing) throw IllegalStateException("正在处理上一次操作，请稍后再试")
        // The gate is locked before the flag is set; the finally block clears the flag and unlocks
        // the gate on every exit from the try, whether it succeeds or throws.
        monitorService.gate.lock(allowSystemDialog)
        changing = true
        // 只有关闭管控的确认通过后，收尾时才通知 monitorService
        var stopped = false
        try {
            deviceController.initializeState()
            if (!allowSystemDialog) {
                // If the restriction fails it throws before stopped is set, so the update manager
                // is not released.
                val result = deviceController.applyRestriction(readSnapshot())
                if (!result.success) throw IllegalStateException(result.message.toString())
                stopped = true
                clearUi()
                return buildStatus(bridgeAvailable = true)
            }
            // When strong control is already granted, the call returns the status unchanged only
            // if all five confirmation conditions hold, which are the polling loop's conditions
            // without the blocker check. Otherwise the caller must turn control off first, and
            // nothing is rolled back on this path.
            if (deviceController.isGranted()) {
                // 已经处于强管控：状态确认无误才直接返回
                if (!deviceController.isPolicyActive() || !deviceController.isGuardActive() ||
                    deviceController.isSuspended() || !settings.isEnabled() ||
                    deviceController.statusMessage.length != 0
                ) {
                    throw IllegalStateException("当前管控状态未确认，请先关闭后重试")
                }
                return buildStatus(bridgeAvailable = true)
            }
            deviceController.getLaunchCheckMessage()?.let { throw IllegalStateException(it.toString()) }
            // A key passed in becomes the stored authorization; without a key, an approval saved
            // earlier must still be current.
            if (publicKey != null) {
                parentAccountManager.setAuthorization(publicKey)
            } else if (parentAccountManager.currentApproval() == null) {
                throw IllegalStateException("设备授权已到期，请重新点击开启并联网验证家长账号。")
            }
            if (!deviceController.isDeviceOwnerLocked()) throw IllegalStateException("请先在孩子手机的「设置 → 管控授权」完成设备管理授权。")
            if (!settings.hasPin()) throw IllegalStateException("请先在孩子手机的「设置 → 管理密码」设置家长密码")
            // runBlocking parks this thread until the permission task finishes, and its result is
            // cast to Boolean.
            val permissionsGranted = runBlocking { ControlTask(this@ControlManager, 4).run() } as Boolean
            if (!permissionsGranted) throw IllegalStateException("请先在孩子手机完成必要授权")
            val keyguardManager = context.getSystemService(KeyguardManager::class.java)
            val powerManager = context.getSystemService(PowerManager::class.java)
            // The phone must be unlocked and its screen on before the handshake starts.
            if (keyguardManager!!.isKeyguardLocked || !powerManager!!.isInteractive)
                throw IllegalStateException("请先点亮并解锁孩子手机，再重试")
            // In ordinary mode the restriction call from the stop path is applied first; a failure
            // here throws before the rollback block, so nothing is restored.
            val promptSettings = settings.isOrdinaryMode()
            if (promptSettings) {
                val transformResult = deviceController.applyRestriction(readSnapshot())
                if (!transformResult.success) throw IllegalStateException(transformResult.message.toString())
            }
            try {
                // Any exception from here on, including the timeout thrown after the loop, lands
                // in the catch below and triggers the rollback.
                val handshakeResult = runBlocking { ControlAuthTask(this@ControlManager, publicKey, 6).run() } as ControlResult
                if (!handshakeResult.success) throw IllegalStateException(handshakeResult.message.toString())
                ChildModeController.requestSync(context)
                // 最多等待 8 秒，直到手机确认管控已开启
                val watchDeadline = SystemClock.elapsedRealtime() + 8_000
                while (SystemClock.elapsedRealtime() < watchDeadline) {
                    // Success also needs the blocker check to report READY, and the status is
                    // built with bridgeAvailable true so it does not read as changing.
                    if (deviceController.isPolicyActive() && deviceController.isGuardActive() &&
                        !deviceController.isSuspended() && settings.isEnabled() &&
                        deviceController.statusMessage.length == 0 &&
                        BlockerCheck.checkBlocker(context, guard, true).status == SessionState.READY
                    ) {
                        clearUi()
                        return buildStatus(bridgeAvailable = true)
                    }
                    Thread.sleep(120)
                }
                throw IllegalStateException("手机没有确认管控已开启，请在手机上打开自律宝并重试")
            } catch (e: Exception) {
                // 开启没有完成：回滚到开启前的状态，并把回滚结果附在错误信息后面
                val rollbackResult = runCatching { deviceController.applyRestriction(readSnapshot()) }
                val rollback = rollbackResult.getOrElse { ControlResult(it.message ?: "", false) }
                // Example: a handshake failure "X" in ordinary mode, followed by a successful
                // rollback and restore, gives "X；已恢复此前的管控状态"; if the rollback itself fails with
                // "Y", the message becomes "X；恢复未完成：Y".
                var message = (e.message ?: "远程开启失败")
                if (rollback.success) {
                    if (promptSettings) {
                        // 恢复开启前的普通管控，并确认管控服务在运行
                        val savedPromptSettings = runCatching {
                            // The restore rebuilds the ordinary state from a fresh snapshot, and
                            // it counts as failed if the monitoring service does not start.
                            val snapshot = readSnapshot()
                            settings.applyEdit(ControlStateEdit(true, settings, snapshot.endMillis, snapshot.startMillis, true))
                            if (!MonitorService.start(context)) throw IllegalStateException("管控服务未启动")
                        }
                        message += if (savedPromptSettings.isSuccess) "；已恢复此前的管控状态"
                        else "；管控恢复失败，请在手机检查"
                    }
                } else {
                    message += "；恢复未完成：${rollback.message}"
                }
                // The UI is cleared before the error is rethrown, the same as on the success
                // paths.
                clearUi()
                throw IllegalStateException(message)
            }
        } finally {
            changing = false
            monitorService.gate.unlock()
            // The update manager is released only after a confirmed stop, and only after the gate
            // has been unlocked.
            if (stopped) monitorService.onControlStopped()
        }
    }

    /**
     * Hides the overlay label on the calling thread, then posts the remaining UI task to the main
     * looper so that this work runs on the main thread whatever thread calls clearUi.
     */
    fun clearUi() {
        ScreenPrompt.clear()
        Handler(Looper.getMainLooper()).post(UiTask(13, this))
    }

    /**
     * If computeUsage throws, this falls back to the stored carried time and quota floor, so the
     * restriction and rollback calls still get a snapshot.
     */
    fun readSnapshot(): UsageSnapshot {
        // 读取失败时退回到本地保存的数值
        val usageSnapshot = runCatching { tracker.computeUsage() }.getOrElse {
            UsageSnapshot(settings.getStartMillis(), settings.getEndMillis())
        }
        return usageSnapshot
    }

    /**
     * startControl passes bridgeAvailable true; a switch in progress shows as "changing" only when
     * false is passed.
     */
    fun buildStatus(bridgeAvailable: Boolean): JSONObject {
        val confirmedOn = deviceController.isPolicyActive() && deviceController.isGuardActive() &&
            !deviceController.isSuspended() && settings.isEnabled()
        val recovering = deviceController.isGranted()
        val promptSettings = settings.isOrdinaryMode()
        val installingUpdate = monitorService.currentInstall() != null
        val deviceReady = deviceController.isDeviceOwnerLocked()
        // The blocker check's flag is set whenever either kind of control is expected to be on.
        val observation = BlockerCheck.checkBlocker(context, guard, recovering || promptSettings)
        val busy = changing && !bridgeAvailable
        val initializationDecided = deviceController.initialized_get
        val pendingOff = deviceController.statusMessage.length > 0
        val blockedByRunningGuard = observation.status == SessionState.RECOVERING
        val blockedByFailedGuard = observation.status == SessionState.LIMITED
        // 进行中的切换优先显示；初始化完成之前不判断开启或关闭
        val mode = when {
            busy -> "changing"
            !initializationDecided -> "initializing"
            recovering && (!confirmedOn || pendingOff) -> "attention"
            (recovering || promptSettings) && blockedByRunningGuard -> "recovering"
            (recovering || promptSettings) && blockedByFailedGuard -> "attention"
            confirmedOn -> "strong"
            promptSettings -> "ordinary"
            else -> "off"
        }
        // For "attention" the controller's own message comes first, then the blocker issue, then a
        // fixed fallback.
        val primary = when (mode) {
            "changing" -> "正在等待手机确认，请稍候"
            "initializing" -> "手机正在恢复状态"
            "strong" -> "手机已确认管控开启"
            "ordinary" -> "手机已确认管控开启"
            "recovering" -> "${observation.issue?.message}，正在等待恢复"
            "attention" -> deviceController.statusMessage.takeIf { it.isNotEmpty() }
                ?: observation.issue?.let { "${it.message}，请在孩子手机检查" }
                ?: "系统锁定尚未确认，请在孩子手机检查"
            else -> if (installingUpdate) "自律宝正在安装更新。请先在手机上完成或取消安装。" else "管控未开启"
        }
        val status = JSONObject()
            .put("state", mode)
            .put("message", primary)
            .put("deviceReady", deviceReady)
            .put("hasPassword", settings.hasPin())
        // guidanceEnabled comes from a separate private preferences file and is false until it is
        // stored.
        val sharedPreferences = context.applicationContext.getSharedPreferences("lorrevel-ai", Context.MODE_PRIVATE)
        // canEnableWithDeviceAuthorization mirrors two start preconditions: the device owner lock,
        // and a current approval that lets a start proceed without a new key.
        return status.put("guidanceEnabled", sharedPreferences.getBoolean("guidanceEnabled", false))
            .put("studyEnabled", settings.isStudyAnalysisEnabled())
            .put("canStop", deviceController.isGranted() || settings.isEnabled())
            .put("canEnableWithDeviceAuthorization", deviceReady && parentAccountManager.currentApproval() != null)
            .put("installingUpdate", installingUpdate)
            .put("appLaunchCheckError", deviceController.getLaunchCheckMessage())
    }
}

/*
 * The names this file uses, handed on to the members that do the work (as ActionTask kind 2 does).
 */

/** Ordinary control: the quiz gate watches the managed apps without strong (child-mode) control. */
private fun LorreVel.isOrdinaryMode(): Boolean = isPhoneMonitoring()

/**
 * Used only by the rollback in startControl to restore the ordinary state.
 */
private fun LorreVel.applyEdit(edit: ControlStateEdit) = updateState(edit)

/** The stored carried time and used-time floor, as LorreVel.getUsageSnapshot reads them. */
private fun LorreVel.getStartMillis(): Long = getCarriedMillis()

private fun LorreVel.getEndMillis(): Long = getQuotaFloor()

/** The carried time (start) and the used time (end) of a snapshot. */
private val UsageSnapshot.startMillis: Long get() = roundMillis

private val UsageSnapshot.endMillis: Long get() = totalMillis

/** The update installer session still open, or null. */
private fun UpdateManager.currentInstall(): Int? = getInstallerSessionId()

/**
 * Called from the finally block of startControl after a confirmed stop.
 */
private fun UpdateManager.onControlStopped() = release()

/** The on-screen prompt the accessibility service shows over an app: its overlay label's hide(). */
private object ScreenPrompt {
    fun clear() {
        // The safe call makes this do nothing when no hide action is registered.
        ServiceRegistry.hideOverlayLabel?.invoke()
    }
}

/** Asks the phone to take up the new state now: the child home comes up and enters its lock. */
private fun ChildModeController.Companion.requestSync(context: Context) = showHome(context)

/**
 * The family website's parent becomes this device's stored authorization, the record that a start
 * on the phone itself saves once it is confirmed.
 */
private fun ParentAccountManager.setAuthorization(identity: AccountIdentity) {
    // The identity is checked before any state is read; the approval records the parent uid, the
    // device id, the wall-clock time, the elapsed realtime and the boot count.
    checkIdentity(identity)
    // The approval is built under ownerLock so that stateVersion is read under the owner's lock;
    // confirmApproval runs after the lock is released.
    val approval = synchronized(ownerLock) {
        ControlStartApproval(
            ControlAuthorization(identity.uid, deviceIdSource.value as String, true, System.currentTimeMillis(), SystemClock.elapsedRealtime(), getBootCount()),
            stateVersion,
            true,
        )
    }
    confirmApproval(approval)
}
