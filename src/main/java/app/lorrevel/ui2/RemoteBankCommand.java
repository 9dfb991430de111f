/*
 * Immutable value holding one remote bank command: a sequence number, an optional day, a required
 * type, and optional ids, id, anchor and position. equals, hashCode and toString all cover these
 * seven fields.
 */
package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Objects;
import kotlin.jvm.internal.Intrinsics;

public final class RemoteBankCommand {
    public final long sequence;
    public final LocalDate day;
    public final String type;
    public final ArrayList ids;
    public final String id;
    public final String anchor;
    public final String position;

    public RemoteBankCommand(long sequence, LocalDate day, String type, ArrayList ids, String id, String anchor, String position) {
        // Only type is checked here, so a null type fails at construction while the other
        // references may be null.
        Intrinsics.checkNotNullParameter(type, "type");
        this.sequence = sequence;
        this.day = day;
        this.type = type;
        // The list reference is kept as passed, so later changes to it by the caller show up in
        // equals, hashCode and toString.
        this.ids = ids;
        this.id = id;
        this.anchor = anchor;
        this.position = position;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // equals and hashCode treat day, ids, id, anchor and position as possibly null.
        return (obj instanceof RemoteBankCommand) && this.sequence == ((RemoteBankCommand) obj).sequence && Objects.equals(this.day, ((RemoteBankCommand) obj).day) && Intrinsics.areEqual(this.type, ((RemoteBankCommand) obj).type) && Objects.equals(this.ids, ((RemoteBankCommand) obj).ids) && Objects.equals(this.id, ((RemoteBankCommand) obj).id) && Objects.equals(this.anchor, ((RemoteBankCommand) obj).anchor) && Objects.equals(this.position, ((RemoteBankCommand) obj).position);
    }

    @Override
    public int hashCode() {
        // All seven fields feed the hash with a multiplier of 31, so commands equal under equals
        // hash alike; null fields count as 0 through Objects.hashCode.
        return Objects.hashCode(this.position) + (((Objects.hashCode(this.ids) + d1.c_2.a((Objects.hashCode(this.day) + (Long.hashCode(this.sequence) * 31)) * 31, 31, this.type)) * 31 + Objects.hashCode(this.id)) * 31 + Objects.hashCode(this.anchor)) * 31;
    }

    @Override
    public String toString() {
        // Fields are appended in declaration order, and null fields print as "null".
        StringBuilder sb = new StringBuilder("RemoteBankCommand(sequence=");
        sb.append(this.sequence);
        sb.append(", day=");
        sb.append(this.day);
        sb.append(", type=");
        sb.append(this.type);
        sb.append(", ids=");
        sb.append(this.ids);
        sb.append(", id=");
        sb.append(this.id);
        sb.append(", anchor=");
        sb.append(this.anchor);
        sb.append(", position=");
        sb.append(this.position);
        sb.append(")");
        return sb.toString();
    }

}
