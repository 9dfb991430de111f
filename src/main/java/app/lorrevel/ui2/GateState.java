/*
 * Snapshot of why access is currently blocked, with the usage data and the remaining round, total
 * and penalty times behind that decision. needsQuiz turns the snapshot into a yes-or-no answer on
 * whether a quiz must be taken, and the data-style equals, hashCode and toString cover all eight
 * fields.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class GateState {
    public final BlockReason reason;
    public final UsageSnapshot usage;
    /**
     * roundRemaining and totalRemaining are nullable, so they can be absent; penaltyRemaining is a
     * primitive, where 0 means no penalty time is left.
     */
    public final Long roundRemaining;
    public final Long totalRemaining;
    public final long penaltyRemaining;
    public final RoundChoice roundChoice;
    public final boolean mandatoryDeferred;
    public final EnergyProgress playUnlockProgress;

    public GateState(BlockReason blockReason, UsageSnapshot usageSnapshot, Long roundRemaining, Long totalRemaining, long penaltyRemaining, RoundChoice roundChoice, boolean mandatoryDeferred, EnergyProgress energyProgress) {
        this.reason = blockReason;
        this.usage = usageSnapshot;
        this.roundRemaining = roundRemaining;
        this.totalRemaining = totalRemaining;
        this.penaltyRemaining = penaltyRemaining;
        this.roundChoice = roundChoice;
        this.mandatoryDeferred = mandatoryDeferred;
        this.playUnlockProgress = energyProgress;
    }

    /**
     * Returns true for a QUIZ reason. When includeDeferred is set, it also returns true for a
     * DAILY_LIMIT reason if mandatoryDeferred is set and no penalty time remains. For example,
     * DAILY_LIMIT with mandatoryDeferred and penaltyRemaining 0 gives true only when
     * includeDeferred is true; with penaltyRemaining 5000 it gives false either way.
     */
    public final boolean needsQuiz(boolean includeDeferred) {
        BlockReason quiz = BlockReason.QUIZ;
        BlockReason blockReason = this.reason;
        return blockReason == quiz || (includeDeferred && blockReason == BlockReason.DAILY_LIMIT && this.mandatoryDeferred && this.penaltyRemaining == 0L);
    }

    public final BlockReason getReason() {
        return this.reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GateState)) {
            return false;
        }
        GateState gateState = (GateState) obj;
        // reason is an enum compared by identity; the other object fields use null-safe equals, so
        // two nulls count as equal.
        return this.reason == gateState.reason && Intrinsics.areEqual(this.usage, gateState.usage) && Intrinsics.areEqual(this.roundRemaining, gateState.roundRemaining) && Intrinsics.areEqual(this.totalRemaining, gateState.totalRemaining) && this.penaltyRemaining == gateState.penaltyRemaining && Intrinsics.areEqual(this.roundChoice, gateState.roundChoice) && this.mandatoryDeferred == gateState.mandatoryDeferred && Intrinsics.areEqual(this.playUnlockProgress, gateState.playUnlockProgress);
    }

    @Override
    public final int hashCode() {
        int reasonHash = this.reason.hashCode() * 31;
        int usageHash = (this.usage.hashCode() + reasonHash) * 31;
        Long roundRemaining = this.roundRemaining;
        // Each nullable field adds 0 when null, which matches equals treating two nulls as equal;
        // each step multiplies the running hash by 31.
        int roundHash = (usageHash + (roundRemaining == null ? 0 : roundRemaining.hashCode())) * 31;
        Long totalRemaining = this.totalRemaining;
        int totalHash = (roundHash + (totalRemaining == null ? 0 : totalRemaining.hashCode())) * 31;
        int penaltyHash = (Long.hashCode(this.penaltyRemaining) + totalHash) * 31;
        RoundChoice roundChoice = this.roundChoice;
        int deferredHash = d1.c_2.b((penaltyHash + (roundChoice == null ? 0 : roundChoice.hashCode())) * 31, 31, this.mandatoryDeferred);
        EnergyProgress energyProgress = this.playUnlockProgress;
        return deferredHash + (energyProgress != null ? energyProgress.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "GateState(reason=" + this.reason + ", usage=" + this.usage + ", roundRemaining=" + this.roundRemaining + ", totalRemaining=" + this.totalRemaining + ", penaltyRemaining=" + this.penaltyRemaining + ", roundChoice=" + this.roundChoice + ", mandatoryDeferred=" + this.mandatoryDeferred + ", playUnlockProgress=" + this.playUnlockProgress + ')';
    }
}
