/*
 * Forwards every scroll change of the view it is attached to to the child home activity; the
 * scroll offsets are ignored.
 */
package app.lorrevel.ui2;

public final class ChildHomeScrollListener implements android.view.View.OnScrollChangeListener {

    public ChildHomeScrollListener(app.velbetra.android.lorrevel.ChildHomeActivity activity) {
        this.activity = activity;
    }

    public final app.velbetra.android.lorrevel.ChildHomeActivity activity;

    @Override
    public final void onScrollChange(android.view.View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        activity.onContentScrolled();
    }
}
