/*
 * A coroutine body that runs ParentAccountManager.withOwnerCheck for the stored account key, with
 * a StatsConsentTask built from the activity, result reference, usage tracker, key and flag. A
 * launch goes through invoke, which calls create to copy every captured field into a fresh
 * instance and record the receiver scope, then runs invokeSuspend on that copy with Unit.
 * invokeSuspend returns a Boolean, which is true when withOwnerCheck returns normally.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.QuizHomeActivity;

public final class HomeLaunchContinuation extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {

    public Object scope;

    public final ParentAccountManager accountManager;

    public final String accountKey;

    public final QuizHomeActivity activity;

    public final kotlin.jvm.internal.Ref.LongRef resultRef;

    public final UsageTracker usageTracker;

    public final boolean enabled;

    /**
     * The arity 2 passed to super matches Function2. completion is the continuation resumed when
     * the body finishes.
     */
    public HomeLaunchContinuation(QuizHomeActivity quizHomeActivity, kotlin.coroutines.Continuation completion, String accountKey, kotlin.jvm.internal.Ref.LongRef resultRef, ParentAccountManager parentAccountManager, UsageTracker usageTracker, boolean enabled) {
        super(2, completion);
        this.accountManager = parentAccountManager;
        this.accountKey = accountKey;
        this.activity = quizHomeActivity;
        this.resultRef = resultRef;
        this.usageTracker = usageTracker;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object receiver, Object completion) {
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) receiver;
        // Every invoke runs on a new instance from create, so the captured fields of this instance
        // are never changed by a launch. A receiver that is not a CoroutineScope makes the cast
        // throw ClassCastException.
        return ((HomeLaunchContinuation) create(coroutineScope, (kotlin.coroutines.Continuation) completion)).invokeSuspend(kotlin.Unit.INSTANCE);
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
        UsageTracker tracker = this.usageTracker;
        boolean isEnabled = this.enabled;
        HomeLaunchContinuation continuation = new HomeLaunchContinuation(this.activity, completion, this.accountKey, this.resultRef, this.accountManager, tracker, isEnabled);
        // The receiver is recorded only on the new instance that create returns.
        continuation.scope = value;
        return continuation;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        a.a_2.V(result);
        ParentAccountManager parentAccountManager = this.accountManager;
        String key = this.accountKey;
        QuizHomeActivity quizHomeActivity = this.activity;
        kotlin.jvm.internal.Ref.LongRef ref = this.resultRef;
        UsageTracker tracker = this.usageTracker;
        boolean isEnabled = this.enabled;
        Object outcome;
        // Exceptions from getLatch are caught rather than propagated. The return is true only when
        // the outcome is not a kotlin.Result.Failure.
        try {
            // The key goes to withOwnerCheck and is also captured by the StatsConsentTask,
            // together with the activity, result reference, tracker and flag.
            parentAccountManager.withOwnerCheck(key, new StatsConsentTask(quizHomeActivity, ref, tracker, key, isEnabled));
            outcome = kotlin.Unit.INSTANCE;
        } catch (Throwable th) {
            outcome = a.a_2.k(th);
        }
        // The Boolean is autoboxed as the coroutine's result value.
        return !(outcome instanceof kotlin.Result.Failure);
    }
}
