/*
 * Holds an app selection as a monitored set, a free set, a mode and a set of monitor exclusions,
 * where the selected apps are the monitored ones that are not free. copyWith builds a copy with
 * chosen fields replaced. merge replays a draft's edits onto the current selection. resolve
 * recomputes one set from the available apps according to the mode ordinal.
 */
package app.lorrevel.ui2;

import kotlin.collections.SetsKt;
import d1.SetUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;

import java.util.Set;

public final class AppManagementSelection {
    public final Set<String> monitored;
    public final Set<String> free;
    public final SelectionMode mode;
    public final Set<String> monitorExclusions;

    public AppManagementSelection(final Set monitored, final Set free, final SelectionMode mode, final Set monitorExclusions) {
        Intrinsics.checkNotNullParameter(monitored, "monitored");
        Intrinsics.checkNotNullParameter(free, "free");
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(monitorExclusions, "monitorExclusions");
        this.monitored = monitored;
        this.free = free;
        this.mode = mode;
        this.monitorExclusions = monitorExclusions;
    }

    /**
     * Monitored minus free; merge, resolve and SyncStep all compare or copy this rather than the
     * raw monitored set.
     */
    public final Set allSelected() {
        return SetUtils.minus(this.monitored, this.free);
    }

    // Set bits of mask keep the field from selection; unset bits take the passed set or the default.
    public static AppManagementSelection copyWith(AppManagementSelection selection, Set monitored, Set free, int mask) {
        // Bits are 1 monitored, 2 free, 4 mode and 8 exclusions. Mask 14 (binary 1110) takes only
        // monitored from the argument, so a null free is replaced; mask 13 (1101) takes only free.
        if((mask & 1) != 0) {
            monitored = selection.monitored;
        }
        if((mask & 2) != 0) {
            free = selection.free;
        }
        SelectionMode mode;
        if((mask & 4) != 0) {
            mode = selection.mode;
        } else {
            // With bit 4 unset the mode falls back to CHECKED, because no mode argument exists.
            mode = SelectionMode.CHECKED;
        }
        Set monitorExclusions;
        if((mask & 8) != 0) {
            monitorExclusions = selection.monitorExclusions;
        } else {
            monitorExclusions = SetsKt.emptySet();
        }
        Intrinsics.checkNotNullParameter(monitored, "monitored");
        Intrinsics.checkNotNullParameter(free, "free");
        Intrinsics.checkNotNullParameter(mode, "mode");
        Intrinsics.checkNotNullParameter(monitorExclusions, "monitorExclusions");
        return new AppManagementSelection(monitored, free, mode, monitorExclusions);
    }

    /**
     * A three-way merge: initial is the snapshot the draft started from, draft holds the edits,
     * and this is the current selection that the differences are replayed onto.
     */
    public final AppManagementSelection merge(final AppManagementSelection initial, final AppManagementSelection draft) {
        Intrinsics.checkNotNullParameter(initial, "initial");
        Set initialFree = initial.free;
        Intrinsics.checkNotNullParameter(draft, "draft");
        Set draftFree = draft.free;
        // The draft's mode wins only if it differs from initial; otherwise the current mode stays.
        boolean modeChanged = initial.mode != draft.mode;
        SelectionMode selectionMode = modeChanged ? draft.mode : this.mode;
        Set addedMonitored = SetUtils.minus(draft.allSelected(), initial.allSelected());
        Set addedFree = SetUtils.minus(draftFree, initialFree);
        // Exclusions are kept only under MONITOR_ALL. A changed mode takes the draft's exclusions;
        // an unchanged one keeps the current exclusions minus apps the draft newly selected, so
        // selecting an app lifts its exclusion.
        Set exclusions = selectionMode == SelectionMode.MONITOR_ALL ? (modeChanged ? draft.monitorExclusions : SetUtils.minus(this.monitorExclusions, addedMonitored)) : SetsKt.emptySet();
        // Current selection, plus apps the draft added, minus apps it dropped, minus apps it newly
        // freed. Example: current {a,b}, initial {a}, draft {a,c} with nothing freed gives
        // {a,b,c}.
        Set mergedMonitored = SetUtils.minus(SetUtils.minus(SetUtils.plus(this.allSelected(), SetUtils.minus(draft.allSelected(), initial.allSelected())), SetUtils.minus(initial.allSelected(), draft.allSelected())), addedFree);
        // Same replay for free, and any app the draft newly selected leaves free.
        Set mergedFree = SetUtils.minus(SetUtils.minus(SetUtils.plus(this.free, SetUtils.minus(draftFree, initialFree)), SetUtils.minus(initialFree, draftFree)), addedMonitored);
        AppManagementSelection merged = new AppManagementSelection(mergedMonitored, mergedFree, selectionMode, exclusions);
        // Mask 14 swaps monitored for monitored minus free, so the result's two sets never
        // overlap.
        return AppManagementSelection.copyWith(merged, merged.allSelected(), null, 14);
    }

    /**
     * Each branch keeps mode and exclusions and rewrites only one set.
     */
    public final AppManagementSelection resolve(final Set available) {
        Intrinsics.checkNotNullParameter(available, "available");
        switch(this.mode.ordinal()) {
            case 0: {
                return AppManagementSelection.copyWith(this, this.allSelected(), null, 14);
            }
            case 1: {
                // Ordinal 1: every available app except excluded and free ones is monitored.
                return AppManagementSelection.copyWith(this, SetUtils.minus(SetUtils.minus(available, this.monitorExclusions), this.free), null, 14);
            }
            case 2: {
                // Ordinal 2: every available app not monitored becomes free.
                return AppManagementSelection.copyWith(this, null, SetUtils.minus(available, this.monitored), 13);
            }
            default: {
                throw new NoWhenBranchMatchedException();
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof AppManagementSelection)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.monitored, ((AppManagementSelection)other).monitored)) {
            return false;
        }
        if(!Intrinsics.areEqual(this.free, ((AppManagementSelection)other).free)) {
            return false;
        }
        if(this.mode != ((AppManagementSelection)other).mode) {
            return false;
        }
        return Intrinsics.areEqual(this.monitorExclusions, ((AppManagementSelection)other).monitorExclusions);
    }

    @Override
    public int hashCode() {
        return this.monitorExclusions.hashCode() + (this.mode.hashCode() + (this.free.hashCode() + this.monitored.hashCode() * 0x1F) * 0x1F) * 0x1F;
    }

    @Override
    public String toString() {
        return "AppManagementSelection(monitored=" + this.monitored + ", free=" + this.free + ", mode=" + this.mode + ", monitorExclusions=" + this.monitorExclusions + ")";
    }
}
