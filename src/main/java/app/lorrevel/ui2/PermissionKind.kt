package app.lorrevel.ui2

import android.provider.Settings

/**
 * The permissions the setup screen lists, in page order. [required] ones must be granted before
 * control can start; the others are recommended. [settingsAction] opens the system page for it.
 */
enum class PermissionKind(
    val title: String,
    val description: String?,
    val required: Boolean,
    val settingsAction: String?,
) {
    ACCESSIBILITY("无障碍服务", "用于识别前台应用并在需要时打开答题页。", true, Settings.ACTION_ACCESSIBILITY_SETTINGS),
    USAGE("使用情况访问", "用于统计每个应用的使用时间。", true, Settings.ACTION_USAGE_ACCESS_SETTINGS),
    OVERLAY("悬浮窗", "用于在其他应用上方显示答题和休息提示。", true, Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
    BATTERY("电池优化", "关闭电池优化可避免系统在后台停止守护。", false, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS),
    NOTIFICATIONS("通知", "用于显示守护状态和时间提醒。", false, Settings.ACTION_APP_NOTIFICATION_SETTINGS),
    APP_UPDATES("安装未知应用", "用于安装自律宝的更新。", false, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
    GESTURE_NAVIGATION("系统导航方式", "建议使用三键导航，避免手势绕过答题页。", false, Settings.ACTION_SETTINGS),
    HUAWEI_APP_LAUNCH("应用启动管理", "请在手机管家中允许自律宝自启动和后台运行。", false, null),
}
