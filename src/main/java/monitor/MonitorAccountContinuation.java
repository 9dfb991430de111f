/*
 * Resumes MonitorService.checkQuizCover after a suspension. When the awaited call completes,
 * invokeSuspend records its result and calls back into checkQuizCover with this object as the
 * continuation.
 */
package monitor;

import app.velbetra.android.service.MonitorService;
import app.lorrevel.ui2.ChildModeController;
import app.usage.ForegroundObservation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation of MonitorService.checkQuizCover; the L$ and I$ fields hold its locals across suspension.
public final class MonitorAccountContinuation extends ContinuationImpl {
    public ChildModeController L$0; public String L$1; public ForegroundObservation L$2;
    public int I$0; public int I$1;
    public Object result;
    public int label;
    public final MonitorService service;
    public MonitorAccountContinuation(MonitorService service, Continuation c) { super(c); this.service = service; }
    @Override
    public final Object invokeSuspend(Object result) {
        // Storing the result lets checkQuizCover read the awaited value. Setting the sign bit of
        // label follows the Kotlin coroutine convention by which the callee tells a resumption
        // from a new call.
        this.result = result; this.label |= Integer.MIN_VALUE;
        return MonitorService.checkQuizCover(service, null, null, this);
    }
}
