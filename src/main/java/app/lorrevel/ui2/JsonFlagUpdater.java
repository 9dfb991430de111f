/*
 * Applies a boolean to a JSONObject in place. Mode 0 sets childBankEditingAllowed and raises
 * childBankAccessRevision; any other mode sets studyAnalysis. Returns Unit, and checked JSON
 * errors pass through sneakyThrow.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class JsonFlagUpdater implements Function1 {
    public final boolean enabled;
    public final int mode;

    public JsonFlagUpdater(int mode, boolean enabled) {
        this.mode = mode;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object received) {
        try {
            JSONObject root = (JSONObject) received;
            switch (mode) {
                case 0:
                    Intrinsics.checkNotNullParameter(root, "it");
                    // optLong yields 0 for a revision that is absent or cannot be read as a
                    // number, so the first update writes 1. The revision rises on every call, even
                    // when the flag keeps its value.
                    root.put("childBankEditingAllowed", enabled)
                            .put("childBankAccessRevision", root.optLong("childBankAccessRevision") + 1L);
                    return Unit.INSTANCE;
                default:
                    Intrinsics.checkNotNullParameter(root, "it");
                    root.put("studyAnalysis", enabled);
                    return Unit.INSTANCE;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
