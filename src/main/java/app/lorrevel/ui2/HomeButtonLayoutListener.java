/*
 * Layout listener that schedules a DispatchTask for the button and ChildHomeActivity whenever the
 * observed view's width changes.
 */
package app.lorrevel.ui2;

import android.view.View;
import android.widget.Button;

import app.velbetra.android.lorrevel.ChildHomeActivity;
import app.quiz.tasks.DispatchTask;

public final class HomeButtonLayoutListener implements View.OnLayoutChangeListener {
    public final ChildHomeActivity activity;
    public final Button button;

    public HomeButtonLayoutListener(ChildHomeActivity childHomeActivity, Button button) {
        this.activity = childHomeActivity;
        this.button = button;
    }

    @Override // android.view.View.OnLayoutChangeListener
    public final void onLayoutChange(View v, int left, int top2, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int i = ChildHomeActivity.STATIC_MARKER;
        int w = right - left;
        int ow = oldRight - oldLeft;
        // Changes in height alone are ignored. A width going from 300 to 320 posts a task, but a
        // 300-wide view growing taller does not. Posting runs the task after the current layout
        // pass instead of inside it.
        if (w != ow) {
            this.button.post(new DispatchTask(5, this.button, this.activity));
        }
    }
}
