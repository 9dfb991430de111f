/*
 * Adapts a two-argument (start, end) call into a call on a three-argument accumulator, adding the
 * package name of the captured event. The two-argument side matches the Function2 that
 * ClassOpenTracker takes, and the accumulator side matches the Function3 that UsageAccumulator
 * implements.
 */
package app.usage;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class EventRangeTask implements Function2 {

    public final int lambdaId;

    public final Function3 accumulator;

    public final AppEvent event;

    public EventRangeTask(Function3 accumulator, AppEvent appEvent, int i) {
        this.lambdaId = i;
        this.accumulator = accumulator;
        this.event = appEvent;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.lambdaId;
        Long l = (Long) obj;
        // getClass() on a null argument throws NullPointerException before unboxing, so both range
        // ends must be non-null Longs.
        l.getClass();
        long jLongValue = l.longValue();
        Long l2 = (Long) obj2;
        l2.getClass();
        long jLongValue2 = l2.longValue();
        switch (i) {
            case 0:
                this.accumulator.invoke(this.event.packageName, Long.valueOf(jLongValue), Long.valueOf(jLongValue2));
                return kotlin.Unit.INSTANCE;
            default:
                this.accumulator.invoke(this.event.packageName, Long.valueOf(jLongValue), Long.valueOf(jLongValue2));
                return kotlin.Unit.INSTANCE;
        }
    }
}
