/*
 * Continuation object used when UpdateManager.monitorInstall suspends. Resuming stores the result
 * and calls monitorInstall again with this object.
 */
package app.lorrevel.ui2;

public final class ContinuationWrapper extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final UpdateManager owner;

    public ContinuationWrapper(UpdateManager updateMonitor, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = updateMonitor;
    }

    @Override // kotlin.coroutines.jvm.internal.ContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label and leaves the lower bits unchanged.
        this.label |= Integer.MIN_VALUE;
        return this.owner.monitorInstall(this);
    }
}
