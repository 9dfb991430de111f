package app.lorrevel.ui2;

import monitor.DispatchFunction;

/**
 * Holds the locals of GateHelpers.checkForUpdates across suspension.
 */
public final class RequestContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public GateActivityBase request;
    public DispatchFunction flow;
    public UpdateManager store;
    public Object result;
    public int label;

    public RequestContinuation(kotlin.coroutines.Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the high bit of label before re-entering checkForUpdates with null arguments.
        this.label |= Integer.MIN_VALUE;
        return GateHelpers.checkForUpdates(null, null, this);
    }
}
