/*
 * Two coroutine bodies share this class, chosen by the label passed to the constructor, and both
 * read the activity's StudyReportManager. invoke always goes through create, so each run gets a
 * fresh instance with the same label and activity. Label 0 returns the status, or null if
 * getStatus throws. Any other label calls enqueuePending and wraps Unit or the caught failure in a
 * Result. Neither body suspends, so each finishes in one invokeSuspend call.
 */
package app.lorrevel.ui2;

import app.velbetra.android.lorrevel.ParentStatsActivity;
import kotlin.Result.Failure;
import c1.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body used by ParentStatsActivity: label 0 loads the status (null on failure),
 * any other label enqueues pending work and returns the outcome as a Result.
 */
public final class ParentStatsJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int label;
    public final ParentStatsActivity activity;

    public ParentStatsJob(ParentStatsActivity parentStatsActivity, Continuation continuation, int i) {
        super(2, continuation);
        this.label = i;
        this.activity = parentStatsActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        Continuation continuation = (Continuation) obj2;
        // Both branches are identical, because the label is carried into the copy by create.
        switch (this.label) {
            case 0:
                return ((ParentStatsJob) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((ParentStatsJob) create(scope, continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (this.label) {
            case 0:
                return new ParentStatsJob(this.activity, completion, 0);
            default:
                // Any nonzero label is normalised to 1, which invokeSuspend treats the same way.
                return new ParentStatsJob(this.activity, completion, 1);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ParentStatsActivity activity = this.activity;
        switch (this.label) {
            case 0: {
                a.a_2.V(result);
                StudyReportManager manager = activity.getLoader();
                Object status;
                try {
                    status = manager.getStatus();
                } catch (Throwable th) {
                    // The exception is turned into a failure value instead of propagating, and the
                    // next line maps that failure to null for the caller.
                    status = a.a_2.k(th);
                }
                return status instanceof Failure ? null : status;
            }
            default: {
                a.a_2.V(result);
                StudyReportManager manager = activity.getLoader();
                Object outcome;
                try {
                    manager.enqueuePending();
                    outcome = Unit.INSTANCE;
                } catch (Throwable th) {
                    outcome = a.a_2.k(th);
                }
                // The caller receives a Result either way and must inspect it to tell success from
                // failure, since nothing is thrown from here.
                return new Result(outcome);
            }
        }
    }
}
