/*
 * Animates a progress bar from 0 up to done out of total, on a 0..1000 scale, over 700 ms when
 * run.
 */
package app.lorrevel.ui2;

import android.animation.ObjectAnimator;
import android.widget.ProgressBar;

import app.velbetra.android.lorrevel.QuizActivity;

public final class ProgressAnimator implements Runnable {
    public final ProgressBar bar;
    public final int done;
    public final int total;

    public ProgressAnimator(ProgressBar bar, int done, int total) {
        this.bar = bar;
        this.done = done;
        this.total = total;
    }

    @Override
    public final void run() {
        ProgressBar progress = this.bar;
        int value = this.done;
        int bound = this.total;
        QuizActivity current = QuizActivity.current;
        // progress on a 0..1000 scale, shown at no less than 40
        int target = (int) ((long) value * 1000 / bound);
        ObjectAnimator.ofInt(progress, "progress", new int[]{0, target < 40 ? 40 : target}).setDuration(700L).start();
    }
}
