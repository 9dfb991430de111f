@file:JvmName("PermissionDialog")

package dialogs

import android.app.Activity
import android.app.AlertDialog

/**
 * Tells the user that [action] (for example turning control on) needs permissions first and
 * offers to open the permission setup; [onOpen] runs on "去授权".
 */
fun showPermissionDialog(activity: Activity, action: Enum<*>, onOpen: () -> Unit): AlertDialog {
    val what = if (action.name == "ENABLE") "开启管控" else "继续"
    return AlertDialog.Builder(activity)
        .setTitle("需要授权")
        .setMessage("${what}前，请先开启无障碍服务、使用情况访问和悬浮窗权限。")
        .setNegativeButton("取消", null)
        .setPositiveButton("去授权") { _, _ -> onOpen() }
        .show()
}
