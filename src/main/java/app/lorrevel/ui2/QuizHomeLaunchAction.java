/*
 * Function0 that starts a StatsToggleJob on the home activity's lifecycle scope. It passes along
 * the captured target, the toggled flag, the account manager, the usage tracker and a shared time
 * holder.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizHomeActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class QuizHomeLaunchAction implements Function0 {
    public final QuizHomeActivity activity;
    public final boolean toggled;
    public final ParentAccountManager accountManager;
    public final String target;
    /**
     * A LongRef rather than a long, so the job and the code that created this action share one
     * mutable time value.
     */
    public final kotlin.jvm.internal.Ref.LongRef timeRef;
    public final UsageTracker usageTracker;

    public QuizHomeLaunchAction(QuizHomeActivity quizHomeActivity, boolean toggled, ParentAccountManager parentAccountManager, String target, kotlin.jvm.internal.Ref.LongRef timeRef, UsageTracker usageTracker) {
        this.activity = quizHomeActivity;
        this.toggled = toggled;
        this.accountManager = parentAccountManager;
        this.target = target;
        this.timeRef = timeRef;
        this.usageTracker = usageTracker;
    }

    @Override
    public final Object invoke() {
        int requestCode = QuizHomeActivity.REQUEST_CODE;
        QuizHomeActivity quizHomeActivity = this.activity;
        // The lambda builds a new StatsToggleJob each time it runs, so no job state carries over
        // between launches; work started on lifecycleScope is cancelled when the activity is
        // destroyed.
        z1.y.l(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(quizHomeActivity), null, null, (scope, cont) -> new StatsToggleJob(quizHomeActivity, this.target, this.timeRef, this.accountManager, this.usageTracker, this.toggled).run((kotlin.coroutines.Continuation) cont), 3);
        return Unit.INSTANCE;
    }
}
