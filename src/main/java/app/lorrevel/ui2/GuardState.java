/*
 * Lists the protection problems the app can report, each with a user-facing message and a blocking
 * flag. Only ACCESSIBILITY_UNBOUND and MONITOR_STOPPED are blocking.
 */
package app.lorrevel.ui2;

public enum GuardState {
    ACCESSIBILITY_DISABLED("无障碍服务未开启", false),
    USAGE_ACCESS("使用情况访问权限未开启", false),
    OVERLAY("悬浮窗权限未开启", false),
    ACCESSIBILITY_UNBOUND("自律宝还没连上无障碍服务", true),
    MONITOR_STOPPED("管控服务未运行", true);

    public final boolean blocking;
    public final String message;

    GuardState(String message, boolean blocking) {
        this.message = message;
        this.blocking = blocking;
    }
}
