/*
 * Immutable energy snapshot for a child. It holds optional remaining and capacity amounts, a
 * disabled flag, a required hint text, optional progress and an unlock serial. fraction() turns
 * these into a fill level between 0 and 1. equals, hashCode and toString cover all six fields.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class ChildEnergy {
    public final Long remaining;
    public final Long capacity;
    public final boolean disabled;
    public final String hint;
    public final EnergyProgress progress;
    public final long unlockSerial;

    public ChildEnergy(Long remaining, Long capacity, boolean disabled, String hint, EnergyProgress energyProgress, long unlockSerial) {
        Intrinsics.checkNotNullParameter(hint, "hint");
        this.remaining = remaining;
        this.capacity = capacity;
        this.disabled = disabled;
        this.hint = hint;
        this.progress = energyProgress;
        this.unlockSerial = unlockSerial;
    }

    /**
     * disabled wins over everything and gives 0. A null remaining gives a full 1, and a null or
     * non-positive capacity gives 0.
     */
    public final float fraction() {
        if (this.disabled) {
            return 0.0f;
        }
        Long remaining = this.remaining;
        if (remaining == null) {
            return 1.0f;
        }
        Long capacity = this.capacity;
        // Divides as double so small ratios are not cut to zero, then clamps the result. Example:
        // remaining 45 of capacity 60 gives 0.75, while 90 of 60 gives 1.5 and is clamped to 1.0.
        // A negative remaining clamps to 0.
        return (capacity == null || capacity.longValue() <= 0) ? 0.0f : RangesKt.coerceIn((float) ((double) remaining.longValue() / capacity.longValue()), 0.0f, 1.0f);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChildEnergy)) {
            return false;
        }
        ChildEnergy childEnergy = (ChildEnergy) other;
        if (!Intrinsics.areEqual(this.remaining, childEnergy.remaining)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.capacity, childEnergy.capacity)) {
            return false;
        }
        if (this.disabled != childEnergy.disabled) {
            return false;
        }
        if (!Intrinsics.areEqual(this.hint, childEnergy.hint)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.progress, childEnergy.progress)) {
            return false;
        }
        return this.unlockSerial == childEnergy.unlockSerial;
    }

    public final int hashCode() {
        Long remaining = this.remaining;
        int result = (remaining == null ? 0 : remaining.hashCode()) * 31;
        Long capacity = this.capacity;
        // Null remaining, capacity or progress hash as 0. Fields are combined with multiplier 31
        // in declaration order, and the long unlockSerial is folded by XOR of its halves.
        int combined = d1.c_2.a(d1.c_2.b((result + (capacity == null ? 0 : capacity.hashCode())) * 31, 31, this.disabled), 31, this.hint);
        EnergyProgress energyProgress = this.progress;
        int withProgress = (combined + (energyProgress == null ? 0 : energyProgress.hashCode())) * 31;
        long serial = this.unlockSerial;
        return ((int) (serial ^ (serial >>> 32))) + withProgress;
    }

    public final String toString() {
        return "ChildEnergy(remaining=" + this.remaining + ", capacity=" + this.capacity + ", disabled=" + this.disabled + ", hint=" + this.hint + ", progress=" + this.progress + ", unlockSerial=" + this.unlockSerial + ")";
    }
}
