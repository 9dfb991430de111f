package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizHomeActivity;

/**
 * Registers a StatsConsentTask with the account manager under accountKey. The super call passes 2
 * and the completion.
 */
public final class HomeLaunchContinuation extends i1.h implements p1.p_2 {

    public Object scope;

    public final ParentAccountManager accountManager;

    public final String accountKey;

    public final QuizHomeActivity activity;

    public final q1.p_2 resultRef;

    public final UsageTracker usageTracker;

    public final boolean enabled;

    public HomeLaunchContinuation(QuizHomeActivity quizHomeActivity, g1.c_2 completion, String accountKey, q1.p_2 resultRef, ParentAccountManager parentAccountManager, UsageTracker usageTracker, boolean enabled) {
        super(2, completion);
        this.accountManager = parentAccountManager;
        this.accountKey = accountKey;
        this.activity = quizHomeActivity;
        this.resultRef = resultRef;
        this.usageTracker = usageTracker;
        this.enabled = enabled;
    }

    @Override
    public final Object h(Object receiver, Object completion) {
        z1.v_2 coroutineScope = (z1.v_2) receiver;
        return ((HomeLaunchContinuation) j((g1.c_2) completion, coroutineScope)).k(c1.i_2.a);
    }

    @Override
    public final g1.c_2 j(g1.c_2 completion, Object value) {
        UsageTracker tracker = this.usageTracker;
        boolean isEnabled = this.enabled;
        HomeLaunchContinuation continuation = new HomeLaunchContinuation(this.activity, completion, this.accountKey, this.resultRef, this.accountManager, tracker, isEnabled);
        continuation.scope = value;
        return continuation;
    }

    @Override
    public final Object k(Object result) {
        a.a_2.V(result);
        ParentAccountManager parentAccountManager = this.accountManager;
        String key = this.accountKey;
        QuizHomeActivity quizHomeActivity = this.activity;
        q1.p_2 ref = this.resultRef;
        UsageTracker tracker = this.usageTracker;
        boolean isEnabled = this.enabled;
        Object outcome;
        // Exceptions from getLatch are caught rather than propagated. The return is true only when
        // the outcome is not a c1.d_2.
        try {
            parentAccountManager.getLatch(key, new StatsConsentTask(quizHomeActivity, ref, tracker, key, isEnabled));
            outcome = c1.i_2.a;
        } catch (Throwable th) {
            outcome = a.a_2.k(th);
        }
        return !(outcome instanceof c1.d_2);
    }
}
