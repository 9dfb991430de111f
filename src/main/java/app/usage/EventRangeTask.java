package app.usage;

import c1.i_2;
import p1.p_2;
import p1.q_2;

/**
 * Passes a (start, end) pair of Longs to the accumulator with the event's package. Both lambdaId
 * branches do the same.
 */
public final class EventRangeTask implements p_2 {

    public final int lambdaId;

    public final q_2 accumulator;

    public final AppEvent event;

    public EventRangeTask(q_2 accumulator, AppEvent appEvent, int i) {
        this.lambdaId = i;
        this.accumulator = accumulator;
        this.event = appEvent;
    }

    @Override
    public final Object h(Object obj, Object obj2) {
        int i = this.lambdaId;
        Long l = (Long) obj;
        // A null start or end throws NullPointerException here, before the accumulator is called.
        l.getClass();
        long jLongValue = l.longValue();
        Long l2 = (Long) obj2;
        l2.getClass();
        long jLongValue2 = l2.longValue();
        switch (i) {
            case 0:
                this.accumulator.e(this.event.packageName, Long.valueOf(jLongValue), Long.valueOf(jLongValue2));
                return i_2.a;
            default:
                this.accumulator.e(this.event.packageName, Long.valueOf(jLongValue), Long.valueOf(jLongValue2));
                return i_2.a;
        }
    }
}
