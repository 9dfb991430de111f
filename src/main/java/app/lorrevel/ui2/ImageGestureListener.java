package app.lorrevel.ui2;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * One-finger gestures on a zoomable picture: a drag pans it while it is zoomed in, a double tap
 * zooms in at the tapped point or back out to the fitted size.
 */
public final class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final ImageZoomController zoomView;

    public ImageGestureListener(ImageZoomController zoomView) {
        this.zoomView = zoomView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        ImageZoomController zoom = this.zoomView;
        // At the fitted size there is nothing to pan; applyMatrix keeps the picture inside the view.
        if (zoom.scale <= 1.0f) {
            return false;
        }
        zoom.offsetX -= distanceX;
        zoom.offsetY -= distanceY;
        zoom.applyMatrix();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        ImageZoomController zoom = this.zoomView;
        float x = e.getX();
        float y = e.getY();
        zoom.zoomAt(zoom.scale > 1.0f ? 1.0f : 2.5f, x, y, x, y);
        return true;
    }
}
