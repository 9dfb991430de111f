/*
 * Resumes MonitorService.awaitOverview after a suspension. It stores the awaited result in this
 * object and calls awaitOverview again with this object as its continuation.
 */
package monitor;

import app.velbetra.android.service.MonitorService;

import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation of MonitorService.awaitOverview; the L$, Z$ and I$ fields hold its locals across suspension.
public final class StartMonitorContinuation extends ContinuationImpl {
    public String L$0; public BooleanRef L$1; public boolean Z$0;
    public int I$0; public int I$1;
    public Object result;
    public int label;
    public final MonitorService service;
    public StartMonitorContinuation(MonitorService service, Continuation c) { super(c); this.service = service; }
    @Override
    public final Object invokeSuspend(Object result) {
        // The sign bit on label is the Kotlin coroutine flag that tells the callee this is a
        // resumption rather than a fresh call.
        this.result = result; this.label |= Integer.MIN_VALUE;
        return MonitorService.awaitOverview(service, null, false, this);
    }
}
