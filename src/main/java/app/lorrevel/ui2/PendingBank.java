/*
 * Immutable pending question bank: a revision plus its rows map. Equality, hashing and the string
 * form use both fields.
 */
package app.lorrevel.ui2;

import java.util.LinkedHashMap;

public final class PendingBank {
    public final long revision;
    public final LinkedHashMap rows;

    public PendingBank(long j, LinkedHashMap linkedHashMap) {
        this.revision = j;
        this.rows = linkedHashMap;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingBank)) {
            return false;
        }
        PendingBank pendingBank = (PendingBank) obj;
        // Map equality compares entries, not insertion order, so two banks with the same rows in a
        // different order are equal.
        return this.revision == pendingBank.revision && this.rows.equals(pendingBank.rows);
    }

    @Override
    public final int hashCode() {
        // Gives 31 * hash(revision) + hash(rows); revision 1 contributes 31.
        return this.rows.hashCode() + (Long.hashCode(this.revision) * 31);
    }

    @Override
    public final String toString() {
        return "PrivateBankPending(revision=" + this.revision + ", rows=" + this.rows + ")";
    }
}
