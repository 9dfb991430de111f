/*
 * Touch listener that shifts a view's content down by paddingPx while pressed and back on release
 * or cancel, keeping the total vertical padding the same.
 */
package app.lorrevel.ui2;

import android.view.MotionEvent;
import android.view.View;

public final class PaddingTouchListener implements View.OnTouchListener {
    public final int paddingPx;

    public PaddingTouchListener(int paddingPx) {
        this.paddingPx = paddingPx;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setPadding(0, paddingPx, 0, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setPadding(0, 0, 0, paddingPx);
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false;
    }
}
