/*
 * Adds the length of a time range to the per-hour totals in hourlyUsage, but only for tracked
 * packages. Totals are keyed by the epoch-millisecond start of each hour, and the caller's map is
 * changed in place.
 */
package app.usage;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Set;

public final class UsageAccumulator implements Function3 {

    public final Set trackedPackages;

    public final LinkedHashMap hourlyUsage;

    public UsageAccumulator(Set set, LinkedHashMap linkedHashMap) {
        this.trackedPackages = set;
        this.hourlyUsage = linkedHashMap;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        long jLongValue = (Long) obj2;
        long jLongValue2 = (Long) obj3;
        Intrinsics.checkNotNullParameter((String) obj, "pkg");
        // Untracked packages, and ranges whose start is not below their end, leave the map
        // unchanged.
        if (this.trackedPackages.contains(obj)) {
            // reading the field makes sure EventTypes is initialised
            Set startedCodes = EventTypes.startedCodes;
            // split the range into hour buckets, each capped at one hour
            while (jLongValue < jLongValue2) {
                // floorDiv keeps keys aligned for negative times too: -1 ms falls in the bucket
                // keyed -3600000.
                Long lValueOf = Long.valueOf(3600000L * Math.floorDiv(jLongValue, 3600000L));
                long jMin = Math.min(jLongValue2, lValueOf.longValue() + 3600000L);
                LinkedHashMap linkedHashMap = this.hourlyUsage;
                Long l = (Long) linkedHashMap.get(lValueOf);
                // For example, the range 5400000 to 9000000 adds 1800000 to key 3600000, then
                // 1800000 to key 7200000. A bucket already at 3000000 that receives 1800000 is
                // clamped to 3600000.
                long jLongValue3 = (jMin - jLongValue) + (l != null ? l.longValue() : 0L);
                long j = 3600000L;
                if (jLongValue3 > j) {
                    jLongValue3 = j;
                }
                linkedHashMap.put(lValueOf, Long.valueOf(jLongValue3));
                jLongValue = jMin;
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
