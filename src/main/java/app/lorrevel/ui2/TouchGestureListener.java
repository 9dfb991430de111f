/*
 * Sends touches on a view to a GestureDetector and a ScaleGestureDetector, and shares a scaling
 * flag with ImageZoomController so that the two do not both act on one gesture. A new first finger
 * clears the flag. The first second-finger press cancels the gesture detector and sets the flag.
 * From then until the next first-finger press, only the scale detector receives events.
 */
package app.lorrevel.ui2;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class TouchGestureListener implements View.OnTouchListener {
    public final GestureDetector gestureDetector;
    public final ImageZoomController owner;
    public final ScaleGestureDetector scaleDetector;

    public TouchGestureListener(ImageZoomController owner, GestureDetector gestureDetector, ScaleGestureDetector scaleDetector) {
        this.owner = owner;
        this.gestureDetector = gestureDetector;
        this.scaleDetector = scaleDetector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ImageZoomController imageZoomController = this.owner;
        // ACTION_DOWN (0) starts a new gesture, so the scaling state left from the previous
        // gesture is cleared.
        if (motionEvent.getActionMasked() == 0) {
            imageZoomController.scaling = false;
        }
        int actionMasked = motionEvent.getActionMasked();
        GestureDetector gestureDetector = this.gestureDetector;
        // On ACTION_POINTER_DOWN (5), a copy of the event with action ACTION_CANCEL (3) is sent to
        // the gesture detector to end any pending tap or scroll. The copy is recycled, as required
        // for objects from obtain.
        if (actionMasked == 5 && !imageZoomController.scaling) {
            MotionEvent obtain = MotionEvent.obtain(motionEvent);
            obtain.setAction(3);
            gestureDetector.onTouchEvent(obtain);
            obtain.recycle();
            imageZoomController.scaling = true;
        }
        // The scale detector sees every event, including the pointer-down that starts scaling.
        this.scaleDetector.onTouchEvent(motionEvent);
        if (!imageZoomController.scaling) {
            gestureDetector.onTouchEvent(motionEvent);
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
