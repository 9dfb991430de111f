/*
 * Forwards every touch on a view to GameGuideView.handleTouch and always reports the event as
 * consumed, so the view's own onTouchEvent is not called.
 */
package app.lorrevel.ui2;

import android.view.MotionEvent;
import android.view.View;

public final class OnTouchForwarder implements View.OnTouchListener {
    public final GameGuideView owner;

    public OnTouchForwarder(final GameGuideView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(final View view, MotionEvent motionEvent) {
        final GameGuideView owner = this.owner;
        GameGuideView.handleTouch(owner, view, motionEvent);
        return true;
    }
}
