/*
 * Pairs a GateSettings with a list of windows as one value. Two forms are equal when their
 * settings match field by field and their lists hold equal elements in the same order.
 */
package app.lorrevel.ui2;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ManualRuleForm {
    public final GateSettings settings;
    public final List windows;

    public ManualRuleForm(GateSettings settings, List windows) {
        this.settings = settings;
        this.windows = windows;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ManualRuleForm)) return false;
        ManualRuleForm that = (ManualRuleForm) other;
        return Intrinsics.areEqual(settings, that.settings) && Intrinsics.areEqual(windows, that.windows);
    }

    @Override
    public final int hashCode() {
        // Calls hashCode on both parts directly, so both must be non-null here even though equals
        // tolerates null.
        int hash = settings.hashCode();
        hash = 31 * hash + windows.hashCode();
        return hash;
    }

    @Override
    public final String toString() {
        return "ManualRuleForm(settings=" + settings + ", windows=" + windows + ")";
    }
}
