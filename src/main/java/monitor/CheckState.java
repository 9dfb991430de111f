/*
 * Six states a package check can report for one package.
 */
package monitor;

//当前包名状况
public enum CheckState {
    LAUNCHER, SETTINGS, UNSELECTED, CONTROLLED, FREE, EXEMPT
}
