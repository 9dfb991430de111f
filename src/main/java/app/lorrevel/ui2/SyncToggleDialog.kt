/*
 * Turns private question-bank cloud sync on or off for a parent uid after a confirmation dialog.
 * SyncToggleDialog returns a click action that shows the dialog, and its positive button hands the
 * flipped state to QuizHomeClickListener. applyCloudSync makes the change while holding the gate
 * store's lock. It refuses through check failures when control is active or the auth revision
 * differs from the expected one. The private extensions at the end only rename session,
 * repositoryProvider and LorreVel members.
 */
package app.lorrevel.ui2

import android.app.AlertDialog
import app.velbetra.android.MainApplication
import app.velbetra.android.lorrevel.QuizHomeActivity
import monitor.PackageFilter

/** 按开关为家长账号开启或关闭私有题库云同步；管控状态或授权版本已变化时拒绝。 */
internal fun QuizHomeActivity.applyCloudSync(
    expectedRevision: Long,
    enable: Boolean,
    parentUid: String,
) {
    synchronized(gateStore) {
        val childModeController =
            (applicationContext as MainApplication).childModeController
        // Both this check and the revision check below throw IllegalStateException before any sync
        // state is written.
        check(neitherEnabled(childModeController.isControlOrPending(), gateStore.isEnabled()))
        check(gateStore.getAuthRevision() == expectedRevision)
        if (enable) {
            val store = gateStore
            synchronized(store) {
                require(parentUid.length > 0) { "请先确认家长账号" }
                // Enabling writes nothing when this uid already syncs, so a repeated confirmation
                // does not update state again.
                if (!store.isSyncEnabledFor(parentUid)) {
                    store.updateSyncState(PackageFilter(2, parentUid))
                }
            }
        } else {
            val store = gateStore
            synchronized(store) {
                // Disabling writes only while this uid currently syncs; for any other uid the
                // state stays untouched.
                if (store.isSyncEnabledFor(parentUid)) {
                    store.updateSyncState(MappingFunction(13))
                }
            }
        }
    }
}

/** 弹出确认框，确认后开启或关闭私有题库云同步。 */
internal fun QuizHomeActivity.showCloudSyncDialog(
    parentAccountManager: ParentAccountManager,
    parentUid: String,
    syncEnabled: Boolean,
) {
    // The dialog always proposes the opposite of syncEnabled: true gives the closing texts and
    // passes enabling false to the listener.
    val enabling = !syncEnabled
    val message =
        if (!syncEnabled) "开启后，本机今天和未来日期的私有题（包括题干、选项、答案、解析和配图）会按家长账号同步到示例应用服务器和官网管理后台。两端同时修改同一道题时，可能会出现两份，请由家长核对。您可以随时关闭同步，本机仍可编辑题目。请避免上传孩子证件、地址等无关信息。"
        else "关闭后，本机将停止和服务器同步私有题库。本机题目会保留，之前上传的题目仍可在官网管理。"
    val dialog = AlertDialog.Builder(this)
        .setTitle(if (!syncEnabled) "开启私有题库云同步？" else "关闭私有题库云同步？")
        .setMessage(message)
        .setNegativeButton("取消", null)
        .setPositiveButton(
            if (!syncEnabled) "同意并开启" else "确认关闭",
            QuizHomeClickListener(this, parentAccountManager, parentUid, enabling),
        )
        .show()
    trackDialog(dialog)
}

/** The cloud-sync card's button action: asks before switching the sync the other way. */
internal fun SyncToggleDialog(
    activity: QuizHomeActivity,
    parentAccountManager: ParentAccountManager,
    parentUid: String,
    syncEnabled: Boolean,
): () -> Unit = { activity.showCloudSyncDialog(parentAccountManager, parentUid, syncEnabled) }

// The gate store and the control state under the names this file reads them by.
private val QuizHomeActivity.gateStore: LorreVel get() = session

private val MainApplication.childModeController: ChildModeController get() = repositoryProvider.value

private fun ChildModeController.isControlOrPending(): Boolean = hasPendingState()

/** True while the owner's private bank syncs with the family server. */
private fun LorreVel.isSyncEnabledFor(owner: String): Boolean = isPrivateBankOwner(owner)

private fun LorreVel.updateSyncState(update: (Any?) -> Any?) = updateState(update)
