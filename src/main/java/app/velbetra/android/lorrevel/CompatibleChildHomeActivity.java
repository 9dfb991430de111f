/*
 * A subclass of ChildHomeActivity that adds nothing, so the same screen is also available under a
 * second class name.
 */
package app.velbetra.android.lorrevel;

public final class CompatibleChildHomeActivity extends ChildHomeActivity {
}
