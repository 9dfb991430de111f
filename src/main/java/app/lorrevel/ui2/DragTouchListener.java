/*
 * Touch handler for a floating button window that tells a tap, a long press and a drag apart, and
 * moves the window while dragging. All gesture state lives in Ref holders handed in by the
 * creator, so other code holding the same holders, such as the long-press runnable, sees the same
 * flags. This listener only ever clears dragging; it reads the flag to decide whether to move and
 * save the window.
 */
package app.lorrevel.ui2;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import a.a_2;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.FloatRef;
import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class DragTouchListener implements View.OnTouchListener {
    /**
     * Raw screen coordinates of the down event; raw values stay stable while the window moves
     * under the finger.
     */
    public final FloatRef startRawX;
    public final FloatRef startRawY;
    public final IntRef startWindowX;
    public final WindowManager.LayoutParams layoutParams;
    public final IntRef startWindowY;
    /**
     * Set once the finger passes touchSlop before dragging starts; it then stops the click on
     * release.
     */
    public final BooleanRef movedBeyondSlop;
    /**
     * Set when a second pointer goes down; it blocks both saving a drag and the click on release.
     */
    public final BooleanRef longPressed;
    public final BooleanRef dragging;
    public final HapticFeedbackRunnable longPressRunnable;
    public final int touchSlop;
    /**
     * Largest allowed window x and y; they are also the divisors that turn the saved position into
     * a fraction.
     */
    public final int maxX;
    public final int maxY;
    public final ChildDesktopButton host;

    public DragTouchListener(FloatRef floatRef, FloatRef floatRef2, IntRef intRef, WindowManager.LayoutParams layoutParams, IntRef intRef2, BooleanRef booleanRef, BooleanRef booleanRef2, BooleanRef booleanRef3, HapticFeedbackRunnable hapticFeedbackRunnable, int i, int i2, int i3, ChildDesktopButton childDesktopButton) {
        this.startRawX = floatRef;
        this.startRawY = floatRef2;
        this.startWindowX = intRef;
        this.layoutParams = layoutParams;
        this.startWindowY = intRef2;
        this.movedBeyondSlop = booleanRef;
        this.longPressed = booleanRef2;
        this.dragging = booleanRef3;
        this.longPressRunnable = hapticFeedbackRunnable;
        this.touchSlop = i;
        this.maxX = i2;
        this.maxY = i3;
        this.host = childDesktopButton;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        BooleanRef booleanRef = this.movedBeyondSlop;
        BooleanRef booleanRef2 = this.longPressed;
        FloatRef touchPosition = this.startRawY;
        FloatRef touchPosition2 = this.startRawX;
        BooleanRef dragging = this.dragging;
        WindowManager.LayoutParams layoutParams = this.layoutParams;
        IntRef startWindowY = this.startWindowY;
        IntRef startWindowX = this.startWindowX;
        HapticFeedbackRunnable action = this.longPressRunnable;
        switch (event.getActionMasked()) {
            // Down: record the start points, reset all three flags and arm the long-press callback
            // after the system timeout.
            case 0:
                touchPosition2.element = event.getRawX();
                touchPosition.element = event.getRawY();
                startWindowX.element = layoutParams.x;
                startWindowY.element = layoutParams.y;
                booleanRef.element = false;
                booleanRef2.element = false;
                dragging.element = false;
                view.postDelayed(action, ViewConfiguration.getLongPressTimeout());
                return true;
            // Up: the pending long-press callback is cancelled before anything else.
            case 1:
                view.removeCallbacks(action);
                boolean z = booleanRef.element;
                // A drag with no second pointer saves its position as a fraction of the range; for
                // example, x 300 with maxX 600 saves 0.5, and a zero range saves 0 rather than
                // dividing by zero.
                if (dragging.element && !booleanRef2.element) {
                    ChildDesktopButton childDesktopButton = this.host;
                    SharedPreferences prefs = childDesktopButton.getPrefs();
                    Intrinsics.checkNotNullExpressionValue(prefs, "position");
                    SharedPreferences.Editor editor = prefs.edit();
                    int i = this.maxX;
                    editor.putFloat("x", i == 0 ? 0.0f : (float) layoutParams.x / i);
                    int i2 = this.maxY;
                    editor.putFloat("y", i2 != 0 ? (float) layoutParams.y / i2 : 0.0f);
                    editor.apply();
                    return true;
                }
                // Movement past the slop or a second pointer ends the gesture without a click.
                if (z || booleanRef2.element) {
                    return true;
                }
                view.performClick();
                return true;
            // Move: deltas are measured from the down point, not from the previous event.
            case 2:
                float rawX = event.getRawX() - touchPosition2.element;
                float rawY = event.getRawY() - touchPosition.element;
                // Passing the slop on either axis cancels the long press, while smaller jitter
                // still counts as a tap.
                if (!dragging.element && (Math.abs(rawX) > this.touchSlop || Math.abs(rawY) > this.touchSlop)) {
                    booleanRef.element = true;
                    view.removeCallbacks(action);
                }
                if (dragging.element) {
                    int i3 = this.maxX;
                    // The new position is the start position plus the whole-pixel delta, clamped
                    // to the range; for example, start 500, delta +200 and maxX 600 give 600.
                    layoutParams.x = RangesKt.coerceIn(startWindowX.element + ((int) rawX), 0, i3);
                    int i4 = this.maxY;
                    layoutParams.y = RangesKt.coerceIn(startWindowY.element + ((int) rawY), 0, i4);
                    // A failed layout update is passed to a_2.k, and the event is still consumed.
                    try {
                        this.host.getWindowManager().updateViewLayout(view, layoutParams);
                        return true;
                    } catch (Throwable th) {
                        a_2.k(th);
                        return true;
                    }
                }
                return true;
            // Cancel only disarms the long press; no flag is reset and nothing is saved.
            case 3:
                view.removeCallbacks(action);
                return true;
            // Outside touches and unknown actions are not consumed.
            case 4:
            default:
                return false;
            // Pointer down, meaning a second finger, marks the gesture as long-pressed and disarms
            // the callback.
            case 5:
                booleanRef2.element = true;
                view.removeCallbacks(action);
                return true;
        }
    }
}
