/*
 * Shows the welcome hint on the first visit only, tracked by an apps flag in private shared
 * preferences, and then runs $onDone.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import app.velbetra.android.lorrevel.ChildHomeActivity;
import app.quiz.tasks.DispatchTask;

public final class FirstVisitHintRunnable implements Runnable {
    public final ChildHomeActivity $activity;
    public final DispatchTask $onDone;
    public final LinearLayout $welcomeHint;

    public FirstVisitHintRunnable(LinearLayout linearLayout, ChildHomeActivity childHomeActivity, DispatchTask dispatchTask, LinearLayout linearLayout2) {
        this.$activity = childHomeActivity;
        this.$onDone = dispatchTask;
        this.$welcomeHint = linearLayout2;
    }

    @Override
    public final void run() {
        Context context = this.$activity;
        SharedPreferences sharedPreferences = context.getSharedPreferences("lorrevel-first-visit-hints", 0);
        // When the first-run guide has already been shown or the flag is set, the hint is skipped
        // and $onDone runs at once.
        if (LorreVel.getInstance(context).isFirstRunGuideShown() || sharedPreferences.getBoolean("apps", false)) {
            this.$onDone.run();
            return;
        }
        // The flag is saved before the hint appears, so the hint is not shown again even if this
        // visit is cut short.
        sharedPreferences.edit().putBoolean("apps", true).apply();
        View view = this.$welcomeHint;
        view.animate().alpha(1.0f).setDuration(180L).start();
        // The hint fades to full opacity over 180 ms, and $onDone is scheduled on the hint view 10
        // seconds later.
        view.postDelayed(this.$onDone, 10000L);
    }
}
