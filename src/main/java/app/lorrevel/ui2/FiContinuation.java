/*
 * Coroutine frame used by SyncManager.cacheImage. On resume it records the result, sets the sign
 * bit of the label and calls cacheImage again with null for both value arguments and this frame as
 * the continuation.
 */
package app.lorrevel.ui2;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

public final class FiContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int labelState;
    public String key;
    public final SyncManager owner;

    public FiContinuation(SyncManager syncManager, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = syncManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.labelState |= Integer.MIN_VALUE;
        return this.owner.cacheImage(null, null, this);
    }
}
