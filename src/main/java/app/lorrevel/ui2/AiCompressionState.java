/*
 * Holds a numbered summary together with a list of AiTurn question-and-answer pairs, and compares,
 * hashes and prints them by value.
 */
package app.lorrevel.ui2;

import java.util.List;

import d1.HashUtils;
import kotlin.jvm.internal.Intrinsics;

public final class AiCompressionState {
    public final long generation;
    public final String summary;
    public final List<AiTurn> turns;

    /**
     * The list is stored by reference, so later changes to it show through this object.
     */
    public AiCompressionState(long generation, String summary, List<AiTurn> list) {
        this.generation = generation;
        this.summary = summary;
        this.turns = list;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AiCompressionState)) {
            return false;
        }
        AiCompressionState aiCompressionState = (AiCompressionState) other;
        // generation is compared first as a primitive; summary and turns go through
        // Intrinsics.areEqual, which accepts nulls.
        if (this.generation != aiCompressionState.generation || !Intrinsics.areEqual(this.summary, aiCompressionState.summary)) {
            return false;
        }
        return Intrinsics.areEqual(this.turns, aiCompressionState.turns);
    }

    @Override
    public int hashCode() {
        // turns must be non-null here because its hashCode is called directly; generation and
        // summary are folded in through HashUtils.combine.
        return this.turns.hashCode() + HashUtils.combine(Long.hashCode(this.generation) * 31, 31, this.summary);
    }

    @Override
    public String toString() {
        StringBuilder sbAppend = new StringBuilder().append("AiCompression(generation=").append(this.generation).append(", summary=").append(this.summary).append(", turns=");
        return sbAppend.append(this.turns).append(")").toString();
    }
}
