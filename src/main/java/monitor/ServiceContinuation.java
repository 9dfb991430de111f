/*
 * Resumes MonitorService.resolveObservation. invokeSuspend stores the awaited result, sets the
 * Kotlin resumption bit on label, and calls resolveObservation again with this continuation.
 */
package monitor;

import app.velbetra.android.service.MonitorService;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ServiceContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final MonitorService service;
    public ServiceContinuation(MonitorService service, Continuation c) { super(c); this.service = service; }
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result; this.label |= Integer.MIN_VALUE;
        return service.resolveObservation(this);
    }
}
