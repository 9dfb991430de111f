/*
 * Function1 that applies LorreVel.applyQuotaAdjustment to each JSONObject it receives, with the
 * start and end indexes fixed at construction, and returns Unit.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SyncLambda implements Function1 {
    public final LorreVel gate;
    public final int startIndex;
    public final int endIndex;

    public SyncLambda(LorreVel gate, int startIndex, int endIndex) {
        this.gate = gate;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        JSONObject it = (JSONObject) obj;
        // A null argument throws here before the adjustment runs.
        Intrinsics.checkNotNullParameter(it, "it");
        // A null gate throws NullPointerException at getClass; the adjustment call itself is
        // static and takes no gate.
        this.gate.getClass();
        LorreVel.applyQuotaAdjustment(it, this.startIndex, this.endIndex);
        return Unit.INSTANCE;
    }
}
