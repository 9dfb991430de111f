package dialogs

import android.app.Activity
import android.app.AlertDialog
import app.lorrevel.ui2.ControlAction

/**
 * Tells the parent that [action] needs the missing permissions first, and opens the permission
 * settings when they agree.
 */
fun showPermissionDialog(activity: Activity, action: ControlAction, openSettings: () -> Unit) {
    if (activity.isFinishing || activity.isDestroyed) return
    AlertDialog.Builder(activity)
        .setTitle(action.title)
        .setMessage("请先补齐必要权限，再${action.title}。")
        .setNegativeButton("取消", null)
        .setPositiveButton("去授权") { _, _ -> openSettings() }
        .show()
}
