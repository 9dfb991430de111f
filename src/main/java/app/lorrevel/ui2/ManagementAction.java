/*
 * Management operations, each paired with a fixed lowercase string exposed as wireName.
 */
package app.lorrevel.ui2;

public enum ManagementAction {
    LOGIN("login"),
    ENABLE("enable"),
    RECOVER("recover"),
    RECOVER_MANAGEMENT("recover-management");

    public final String wireName;

    ManagementAction(String wireName) {
        this.wireName = wireName;
    }
}
