/*
 * Tracks which package is in the foreground and which of its classes are visible, fed AppEvent
 * values through onEvent. Each event is first filtered by ignored package, by timestamp order and
 * as an exact duplicate. A start then switches or keeps the current package, a pause or stop
 * updates per-class counts and visibility, and a screen-off clears all of it.
 */
package app.usage;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ForegroundTracker {

    public final Set ignoredPackages;

    /**
     * Starts at Long.MIN_VALUE so the first event passes the ordering check whatever its
     * timestamp.
     */
    public long lastTimestamp = Long.MIN_VALUE;

    public String currentPackage;

    public final LinkedHashSet visibleClasses = new LinkedHashSet();

    public final LinkedHashMap classCounts = new LinkedHashMap();

    /**
     * Holds only events at lastTimestamp, so it catches repeats of the same event within one
     * instant.
     */
    public final LinkedHashSet pendingEvents = new LinkedHashSet();

    public ForegroundTracker(Set set) {
        Intrinsics.checkNotNullParameter(set, "ignoredPackages");
        this.ignoredPackages = set;
    }

    public final void onEvent(AppEvent appEvent) {
        Intrinsics.checkNotNullParameter(appEvent, "event");
        long j = appEvent.timestamp;
        EventType eventType = appEvent.type;
        String str = appEvent.className;
        String str2 = appEvent.packageName;
        // Events from ignored packages are dropped, except screen-off, which must still reset the
        // state.
        if (this.ignoredPackages.contains(str2) && eventType != EventType.SCREEN_OFF) {
            return;
        }
        if (j < this.lastTimestamp) {
            return;
        }
        // An event equal to one already seen at this timestamp returns here with no effect.
        if (!this.pendingEvents.add(appEvent)) {
            return;
        }
        // When time moves forward, entries older than the new timestamp are pruned, which keeps
        // pendingEvents limited to the current instant.
        if (j > this.lastTimestamp) {
            this.lastTimestamp = j;
            Iterator it = this.pendingEvents.iterator();
            while (it.hasNext()) {
                AppEvent appEvent2 = (AppEvent) it.next();
                Intrinsics.checkNotNullParameter(appEvent2, "it");
                if (appEvent2.timestamp < this.lastTimestamp) {
                    it.remove();
                }
            }
        }
        int iOrdinal = eventType.ordinal();
        LinkedHashSet linkedHashSet = this.visibleClasses;
        LinkedHashMap linkedHashMap = this.classCounts;
        // Ordinals follow EventType: 0 is start, 1 pause, 2 stop and 3 screen-off.
        if (iOrdinal != 0) {
            if (iOrdinal != 1) {
                if (iOrdinal != 2) {
                    if (iOrdinal != 3) {
                        throw new kotlin.NoWhenBranchMatchedException();
                    }
                    this.currentPackage = null;
                    linkedHashSet.clear();
                    linkedHashMap.clear();
                    return;
                }
                // On stop, a positive count is decremented, otherwise the class leaves
                // visibleClasses. For example, pausing A gives a count of 1, the first stop of A
                // brings it to 0, and a second stop removes A.
                if (!str2.equals(this.currentPackage)) {
                    return;
                }
                Integer num = (Integer) linkedHashMap.get(str);
                int iIntValue = num != null ? num.intValue() : 0;
                if (iIntValue > 0) {
                    linkedHashMap.put(str, iIntValue - 1);
                    return;
                } else {
                    linkedHashSet.remove(str);
                    return;
                }
            }
            // A pause of a class in the current package counts it and hides it; events from other
            // packages are ignored.
            if (!str2.equals(this.currentPackage)) {
                return;
            }
            Integer num2 = (Integer) linkedHashMap.get(str);
            linkedHashMap.put(str, (num2 != null ? num2.intValue() : 0) + 1);
            linkedHashSet.remove(str);
            return;
        }
        // A start from a different package discards all class state before adopting the new
        // package.
        if (!Intrinsics.areEqual(this.currentPackage, str2)) {
            this.currentPackage = null;
            linkedHashSet.clear();
            linkedHashMap.clear();
            this.currentPackage = str2;
        }
        linkedHashSet.add(str);
    }
}
