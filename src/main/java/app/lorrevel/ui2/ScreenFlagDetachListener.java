/*
 * Removes itself when the container detaches and, unless keepScreenOn is true, clears window flag
 * 8192 (FLAG_SECURE) from the activity.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.LinearLayout;

import app.velbetra.android.lorrevel.ChildHomeActivity;

public final class ScreenFlagDetachListener implements View.OnAttachStateChangeListener {
    public final LinearLayout container;
    public final boolean keepScreenOn;
    public final ChildHomeActivity activity;

    public ScreenFlagDetachListener(final LinearLayout container, final boolean keepScreenOn, final ChildHomeActivity activity) {
        this.container = container;
        this.keepScreenOn = keepScreenOn;
        this.activity = activity;
    }

    @Override
    public final void onViewAttachedToWindow(final View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(final View view) {
        // Unregistering first makes this cleanup run only on the first detach, even if the
        // container is attached again later.
        this.container.removeOnAttachStateChangeListener(this);
        if (!this.keepScreenOn) {
            this.activity.getWindow().clearFlags(8192);
        }
    }
}
