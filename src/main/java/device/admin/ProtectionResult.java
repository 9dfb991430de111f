/*
 * Immutable outcome of revokeAdmin, holding a success flag, the snapshot read afterwards and a
 * list of messages. Equality and hashing cover all three.
 */
package device.admin;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ProtectionResult {

    public final ProtectionSnapshot state;

    public final List messages;

    public final boolean success;

    /**
     * The snapshot and message list are stored by reference, so the caller's list is the one kept.
     */
    public ProtectionResult(boolean z, ProtectionSnapshot protectionSnapshot, List list) {
        this.success = z;
        this.state = protectionSnapshot;
        this.messages = list;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProtectionResult)) {
            return false;
        }
        ProtectionResult protectionResult = (ProtectionResult) obj;
        return this.success == protectionResult.success && Intrinsics.areEqual(this.state, protectionResult.state) && Intrinsics.areEqual(this.messages, protectionResult.messages);
    }

    public final int hashCode() {
        // Fields are combined in the order success, state, messages, with the running total
        // multiplied by 31 at each step.
        return this.messages.hashCode() + ((this.state.hashCode() + (Boolean.hashCode(this.success) * 31)) * 31);
    }

    public final String toString() {
        return "ProtectionResult(success=" + this.success + ", state=" + this.state + ", messages=" + this.messages + ")";
    }
}
