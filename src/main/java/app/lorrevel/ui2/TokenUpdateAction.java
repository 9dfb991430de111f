/*
 * Deferred callback that reports value for $expectedId only if the tracker's current owner is
 * still that id and the store's generation for it still equals $expectedValue.
 */
package app.lorrevel.ui2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class TokenUpdateAction implements Function0 {
    public final String $expectedId;
    public final UsageTracker this$0;
    public final String $expectedValue;
    public final Function2 $callback;
    public final long value;

    public TokenUpdateAction(String str, UsageTracker usageTracker, String str2, Function2 function2, long j) {
        this.$expectedId = str;
        this.this$0 = usageTracker;
        this.$expectedValue = str2;
        this.$callback = function2;
        this.value = j;
    }

    @Override
    public final Object invoke() {
        String currentId = this.this$0.currentOwner();
        String str = this.$expectedId;
        // If either check fails, for example because ownership moved to another id or the
        // generation changed after this action was created, the value is dropped without notice.
        if (Intrinsics.areEqual(str, currentId) && Intrinsics.areEqual(this.this$0.store.getGeneration(str), this.$expectedValue)) {
            this.$callback.invoke(str, Long.valueOf(this.value));
        }
        return Unit.INSTANCE;
    }
}
