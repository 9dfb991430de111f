/*
 * Touch listener that, by mode, either swallows every touch or plays a press-scale animation while
 * leaving the view to handle the event.
 */
package monitor;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

//自定义触摸监听
public final class PressFeedbackListener implements View.OnTouchListener {
    public final int mode;

    public PressFeedbackListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        switch (this.mode) {
            case 0:
                // Returning true consumes the event, so the view's own click and touch handling
                // never runs.
                return true;
            case 1:
                switch (e.getActionMasked()) {
                    // Down shrinks the view to 96% in 90 ms; up or cancel springs back to full
                    // size with an overshoot over 260 ms, and moves change nothing.
                    case 0:
                        v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90L).start();
                        break;
                    case 1:
                    case 3:
                        v.animate().scaleX(1.0f).scaleY(1.0f).setInterpolator(new OvershootInterpolator(3.0f))
                                .setDuration(260L).start();
                        break;
                }
                // Returning false lets the view process the touch as usual, so clicks still fire.
                return false;
            default:
                switch (e.getActionMasked()) {
                    case 0:
                        v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90L).start();
                        break;
                    case 1:
                    case 3:
                        v.animate().scaleX(1.0f).scaleY(1.0f).setInterpolator(new OvershootInterpolator(3.0f))
                                .setDuration(240L).start();
                        break;
                }
                return false;
        }
    }
}
