/*
 * Holds a question bank, its private baseline and an optional pending change set, and works out
 * which baseline applies to a given bank. resolve compares the given bank's revision with the
 * baseline and pending revisions. Only when the bank has moved past the pending revision does it
 * overlay the pending rows onto the baseline's local and cloud maps. equals, hashCode and toString
 * cover all three fields.
 */
package app.lorrevel.ui2;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class BankSnapshot {
    public final RevisionedQuestions bank;
    public final PrivateBankBaseline baseline;
    public final PendingBank pending;
    /**
     * An older bank than the baseline yields an empty baseline with revision 0, no entries and
     * localRevision -1. A missing pending set, or a bank that is not newer than it, yields the
     * stored baseline unchanged. Example with baseline 5 and pending 7: bank 4 gives the empty
     * one, bank 6 or 7 gives the baseline, and bank 8 gives the overlay.
     */
    public final PrivateBankBaseline resolve(RevisionedQuestions current) {
        if(current.revision < this.baseline.revision) {
            return new PrivateBankBaseline(0, kotlin.collections.MapsKt.emptyMap(), kotlin.collections.MapsKt.emptyMap(), -1);
        }

        if(this.pending == null || current.revision <= this.pending.revision) {
            return this.baseline;
        }

        Map local = d1.y.f0(this.baseline.local);
        Map cloud = d1.y.f0(this.baseline.cloud);
        LinkedHashMap currentMarks = current.toMap();
        // Pending rows are applied only where the bank still holds the value they were based on.
        for(Object item : this.pending.rows.entrySet()) {
            String key = ((String)((Map.Entry)item).getKey());
            PrivateBankPendingRow row = (PrivateBankPendingRow) ((Map.Entry)item).getValue();
            if(Intrinsics.areEqual(currentMarks.get(key), row.cloud)) {
                // A null local or cloud in the row deletes that key; otherwise the row's value
                // replaces it.
                if(row.local == null) {
                    local.remove(key);
                }
                else {
                    local.put(key, row.local);
                }

                if(row.cloud == null) {
                    cloud.remove(key);
                }
                else {
                    cloud.put(key, row.cloud);
                }
            }
        }

        // The result keeps the baseline's revision and localRevision; only the two maps reflect
        // the pending rows.
        return new PrivateBankBaseline(this.baseline.revision, local, cloud, this.baseline.localRevision);
    }

    public BankSnapshot(RevisionedQuestions bank, PrivateBankBaseline baseline, PendingBank pending) {
        super();
        this.bank = bank;
        this.baseline = baseline;
        this.pending = pending;
    }

    @Override
    public final boolean equals(Object other) {
        boolean result = true;
        if(this == other) {
        }
        else if(!(other instanceof BankSnapshot)) {
            result = false;
        }
        else {
            if(!Intrinsics.areEqual(this.bank, ((BankSnapshot) other).bank)) {
                result = false;
            }
            else if(!Intrinsics.areEqual(this.baseline, ((BankSnapshot) other).baseline)) {
                result = false;
            }
            else {
                if(Intrinsics.areEqual(this.pending, ((BankSnapshot) other).pending)) {
                    return result;
                }

                result = false;
            }
        }

        return result;
    }

    @Override
    public final int hashCode() {
        int hash = (this.baseline.hashCode() + this.bank.hashCode() * 0x1F) * 0x1F;
        PendingBank pending = this.pending;
        return hash + (pending == null ? 0 : pending.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("PrivateBankSnapshot(bank=");
        builder.append(this.bank);
        builder.append(", baseline=");
        builder.append(this.baseline);
        builder.append(", pending=");
        builder.append(this.pending);
        builder.append(")");
        return builder.toString();
    }
}
