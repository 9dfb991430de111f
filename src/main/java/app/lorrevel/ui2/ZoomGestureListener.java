/*
 * Turns pinch gestures into calls to ImageZoomController.zoomAt. It passes the new scale together
 * with the previous and current focus points, and the controller's touchX and touchY carry the
 * last focus from one event to the next.
 */
package app.lorrevel.ui2;

import android.view.ScaleGestureDetector;
import kotlin.jvm.internal.Intrinsics;

public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final ImageZoomController zoomView;

    public ZoomGestureListener(ImageZoomController imageZoomController) {
        this.zoomView = imageZoomController;
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        Intrinsics.checkNotNullParameter(scaleGestureDetector, "detector");
        ImageZoomController imageZoomController = this.zoomView;
        // The new scale multiplies the current one, so 2.0 × 1.1 becomes 2.2. The previous focus
        // comes before the new one, which gives zoomAt the finger movement as well as the point to
        // zoom around.
        imageZoomController.zoomAt(imageZoomController.scale * scaleGestureDetector.getScaleFactor(), this.zoomView.touchX, this.zoomView.touchY, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
        // The focus is stored only after zoomAt, so the next event measures its movement from this
        // one.
        this.zoomView.touchX = scaleGestureDetector.getFocusX();
        this.zoomView.touchY = scaleGestureDetector.getFocusY();
        return true;
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        Intrinsics.checkNotNullParameter(scaleGestureDetector, "detector");
        // touchX and touchY are seeded here, so on the first onScale the previous and current
        // focus are the same point and it does not pan from an old touch.
        this.zoomView.touchX = scaleGestureDetector.getFocusX();
        this.zoomView.touchY = scaleGestureDetector.getFocusY();
        // Returning true accepts the gesture; the detector only sends onScale events after this.
        return true;
    }
}
