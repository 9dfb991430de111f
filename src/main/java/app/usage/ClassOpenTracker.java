/*
 * Counts how often each class name is resumed. Once the last entry in pendingClasses has been
 * resumed, it passes the stored timestamp and that resume time to the callback.
 */
package app.usage;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class ClassOpenTracker {

    public final Function2 callback;

    public long timestamp;

    public final LinkedHashSet pendingClasses = new LinkedHashSet();

    public final LinkedHashMap openCounts = new LinkedHashMap();

    public ClassOpenTracker(Function2 callback) {
        this.callback = callback;
    }

    public final void onClassResumed(String str, long j) {
        LinkedHashMap linkedHashMap = this.openCounts;
        Intrinsics.checkNotNullParameter(str, "className");
        Integer num = (Integer) linkedHashMap.get(str);
        int iIntValue = num != null ? num.intValue() : 0;
        linkedHashMap.put(str, Integer.valueOf(iIntValue + 1));
        // The callback fires only on the call that empties the set. With pending {A, B}, resuming
        // A does nothing, and then resuming B calls callback(timestamp, j). A class that is not
        // pending never triggers it.
        if (this.pendingClasses.remove(str) && this.pendingClasses.isEmpty()) {
            this.callback.invoke(Long.valueOf(this.timestamp), Long.valueOf(j));
        }
    }
}
