/*
 * Navigation styles, each carrying its Chinese status label.
 */
package app.lorrevel.ui2;

public enum NavigationMode {
    BUTTONS("已使用三键导航"),
    GESTURES("当前使用手势导航"),
    UNKNOWN("请在系统设置确认");

    public final String label;

    NavigationMode(String label) {
        this.label = label;
    }
}
