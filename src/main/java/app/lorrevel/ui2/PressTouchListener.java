package app.lorrevel.ui2;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves a coin's label down with its face while the coin is pressed. It never consumes the touch,
 * so the click still reaches the view.
 */
public final class PressTouchListener implements View.OnTouchListener {
    public final int depthPx;

    public PressTouchListener(int depthPx) {
        this.depthPx = depthPx;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setTranslationY(depthPx * 0.7f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setTranslationY(0f);
                break;
            default:
                break;
        }
        return false;
    }
}
