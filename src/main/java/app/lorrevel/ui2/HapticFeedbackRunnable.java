/*
 * Delayed task that gives a button one haptic pulse unless either of two shared flags was set
 * first, and records in a third shared flag that the pulse fired.
 */
package app.lorrevel.ui2;

import android.widget.Button;

import kotlin.jvm.internal.Ref;

public final class HapticFeedbackRunnable implements Runnable {
    public final Button button;
    public final Ref.BooleanRef first;
    public final Ref.BooleanRef hapticDone;
    public final Ref.BooleanRef second;

    public HapticFeedbackRunnable(Ref.BooleanRef booleanRef, Ref.BooleanRef booleanRef2, Button button, Ref.BooleanRef booleanRef3) {
        this.first = booleanRef;
        this.second = booleanRef2;
        this.button = button;
        this.hapticDone = booleanRef3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean z = this.first.element;
        // The flags are read when the task runs, so setting either one after posting still cancels
        // the pulse.
        if (z || this.second.element) {
            return;
        }
        Button button = this.button;
        if (button.isAttachedToWindow()) {
            this.hapticDone.element = true;
            // The flag is set before the call so the caller sees it. Constant 0 is
            // HapticFeedbackConstants.LONG_PRESS.
            button.performHapticFeedback(0);
        }
    }
}
