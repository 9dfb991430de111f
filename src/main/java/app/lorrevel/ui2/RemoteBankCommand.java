package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.ArrayList;

/**
 * Value holder for one remote bank command. All seven fields take part in equals, hashCode and
 * toString.
 */
public final class RemoteBankCommand {
    public final long sequence;
    public final LocalDate day;
    public final String type;
    public final ArrayList ids;
    public final String id;
    public final String anchor;
    public final String position;

    public RemoteBankCommand(long sequence, LocalDate day, String type, ArrayList ids, String id, String anchor, String position) {
        q1.h.e(type, "type");
        this.sequence = sequence;
        this.day = day;
        this.type = type;
        this.ids = ids;
        this.id = id;
        this.anchor = anchor;
        this.position = position;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // equals and hashCode call methods on day, ids, id, anchor and position, so each of those
        // must be non-null for either method to work.
        return (obj instanceof RemoteBankCommand) && this.sequence == ((RemoteBankCommand) obj).sequence && this.day.equals(((RemoteBankCommand) obj).day) && q1.h.a(this.type, ((RemoteBankCommand) obj).type) && this.ids.equals(((RemoteBankCommand) obj).ids) && this.id.equals(((RemoteBankCommand) obj).id) && this.anchor.equals(((RemoteBankCommand) obj).anchor) && this.position.equals(((RemoteBankCommand) obj).position);
    }

    @Override
    public int hashCode() {
        // Hashing chains the same seven fields that equals compares, with multiplier 31, so equal
        // commands always have equal hashes.
        return this.position.hashCode() + d1.c_2.a(d1.c_2.a((this.ids.hashCode() + d1.c_2.a((this.day.hashCode() + (Long.hashCode(this.sequence) * 31)) * 31, 31, this.type)) * 31, 31, this.id), 31, this.anchor);
    }

    @Override
    public String toString() {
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
