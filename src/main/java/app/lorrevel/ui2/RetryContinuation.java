/*
 * Holds suspension state for UpdateManager.checkForUpdate: the force flag and lock kept across
 * suspension, the last resumed result and label. invokeSuspend stores the result, sets the top bit
 * of label and calls checkForUpdate again with this continuation.
 */
package app.lorrevel.ui2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RetryContinuation extends ContinuationImpl {
    public boolean force;
    public kotlinx.coroutines.sync.Mutex lock;
    public Object result;
    public int label;
    public final UpdateManager manager;

    public RetryContinuation(UpdateManager updateManager, ContinuationImpl continuation) {
        super(continuation);
        this.manager = updateManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= 0x80000000;
        return this.manager.checkForUpdate(false, this);
    }
}
