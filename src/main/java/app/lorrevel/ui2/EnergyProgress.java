package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value holder for a done count and a goal count of one kind, with equality and hashing over all
 * three fields.
 */
public final class EnergyProgress {
    public final int done;
    public final int goal;
    public final String kind;

    public EnergyProgress(int done, int goal, String kind) {
        this.done = done;
        this.goal = goal;
        this.kind = kind;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EnergyProgress)) {
            return false;
        }
        EnergyProgress energyProgress = (EnergyProgress) other;
        if (this.done != energyProgress.done || this.goal != energyProgress.goal || !Intrinsics.areEqual(this.kind, energyProgress.kind)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Combines the fields as (done*31 + goal)*31 plus the hash of kind. For example, done=2
        // and goal=5 give 2077 plus the hash of kind.
        return this.kind.hashCode() + (((Integer.hashCode(this.done) * 31) + Integer.hashCode(this.goal)) * 31);
    }

    public final String toString() {
        return "EnergyProgress(done=" + this.done + ", goal=" + this.goal + ", kind=" + this.kind + ")";
    }
}
