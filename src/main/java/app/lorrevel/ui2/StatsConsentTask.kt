/*
 * Runs one of three parent-settings steps on a quiz home screen, with the step fixed by which
 * constructor built the task. One step applies a cloud-sync change through an owner check; on
 * success it restarts syncing, rebuilds the home view and shows a toast, and any failure gives a
 * retry toast. Another asks for consent to change usage statistics in a dialog. The third flips
 * the session's statistics flag, but only while the owner and the auth revision still match.
 */
package app.lorrevel.ui2

import android.app.AlertDialog

import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.QuizHomeActivity

import kotlin.jvm.internal.Ref
import app.lorrevel.ui2.ParentAccountManager as ApiClient2
import app.lorrevel.ui2.QuizHomeConfirmListener as StatsConsentListener

import kotlinx.coroutines.launch

class StatsConsentTask : () -> Unit {
    val kind: Int
    val settings: Boolean
    val callback: QuizHomeActivity
    /**
     * Holds the client for kinds 0 and 1 and the usage tracker for kind 2; status holds the
     * tracker for kind 1 and a revision ref for kinds 0 and 2.
     */
    val tracker: Any?
    val key: String
    val status: Any?

    constructor(callback: QuizHomeActivity, key: String, tracker: ApiClient2, status: UsageTracker, settings: Boolean) {
        // The overload used decides the kind; the three constructors differ only in the order and
        // types of their parameters.
        kind = 1
        this.settings = settings
        this.callback = callback
        this.tracker = tracker
        this.key = key
        this.status = status
    }

    constructor(callback: QuizHomeActivity, status: Ref.LongRef, tracker: UsageTracker, key: String, settings: Boolean) {
        kind = 2
        this.callback = callback
        this.status = status
        this.tracker = tracker
        this.key = key
        this.settings = settings
    }

    constructor(callback: QuizHomeActivity, tracker: ApiClient2, key: String, status: Ref.LongRef, settings: Boolean) {
        kind = 0
        this.callback = callback
        this.tracker = tracker
        this.key = key
        this.status = status
        this.settings = settings
    }

    override fun invoke() {
        when (kind) {
            0 -> {
                val activity = callback
                val client = tracker as ApiClient2
                val account = key
                val revisionRef = status as Ref.LongRef
                val enabled = settings
                // runCatching also catches anything the owner check throws, so a rejected account
                // and a failed sync both end in the failure toast.
                runCatching {
                    client.withOwnerCheck(account) { activity.applyCloudSync(revisionRef.element, enabled, account) }
                    Unit
                }.onSuccess {
                    (activity.applicationContext as MainApplication).preferences.launchSync()
                    activity.buildHomeView()
                    showToast(activity, if (enabled) "已开启私有题库云同步" else "已关闭私有题库云同步", false)
                }.onFailure {
                    showToast(activity, "未能更新云同步设置，请重新确认家长账号后重试", false)
                }
            }
            1 -> {
                val enabled = settings
                val activity = callback
                val client = tracker as ApiClient2
                val account = key
                val usageTracker = status as UsageTracker
                // enabled is the current state, so true asks to turn statistics off and false asks
                // to turn them on; Cancel closes the dialog without a listener.
                AlertDialog.Builder(activity)
                    .setTitle(if (enabled) "关闭使用统计？" else "开启使用统计？")
                    .setMessage(if (enabled)
                        "关闭后停止后续上报，并清理本机尚未发送的统计。已上报数据仍按隐私协议处理。"
                    else
                        "仅上报管控配置及首次触发状态、按小时汇总的受管控应用用时、公开题编号与答对或答错结果。运营统计用于改进功能。请由监护人在知情后选择是否开启。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton(
                        if (enabled) "确认关闭" else "同意并开启",
                        StatsConsentListener(activity, account, client, usageTracker, enabled),
                    )
                    .show()
                    .also(activity::trackDialog)
            }
            else -> {
                val activity = callback
                val revisionRef = status as Ref.LongRef
                val usageTracker = tracker as UsageTracker
                val account = key
                val enabled = settings
                // Both checks and the write run while holding the session's lock; a failed check
                // throws IllegalStateException and nothing is written.
                synchronized(activity.session) {
                    // Only apply the change if the parent session is still the one the dialog was shown for
                    check(usageTracker.currentOwner() == account)
                    check(activity.session.authRevision == revisionRef.element)
                    // Writes the opposite of enabled, turning statistics off when they were on.
                    usageTracker.setSessionEnabled(account, !enabled)
                }
            }
        }
    }
}
