/*
 * Keeps the locals of UpdateManager.checkForUpdates across suspensions and resumes that call.
 */
package app.lorrevel.ui2;

import java.io.Serializable;

public final class SuspendResumeState extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public UpdateClient client;
    public kotlinx.coroutines.Job reader;
    public Object resultValue;
    public kotlin.jvm.internal.Ref.ObjectRef writer;
    public kotlin.jvm.functions.Function0 callback;
    public kotlin.jvm.internal.Ref.BooleanRef listener;
    public Serializable payload;
    public kotlin.Unit result;
    public int label;
    public final UpdateManager owner;

    public SuspendResumeState(UpdateManager updateManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = updateManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.resultValue = obj;
        // resultValue holds the value it resumed with, and setting the sign bit marks this call as
        // a resume, so checkForUpdates, given this same object, continues from its saved label and
        // fields. Its other arguments are null because it reads its state from here.
        this.label |= Integer.MIN_VALUE;
        return this.owner.checkForUpdates(null, null, null, null, this);
    }
}
