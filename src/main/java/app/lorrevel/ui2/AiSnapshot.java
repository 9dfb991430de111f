/*
 * Immutable holder for a saved chat state: a generation number, summary text, a list of turns and
 * a chat count, with value equality over all four.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;

public final class AiSnapshot {

    public final long generation;
    public final String summary;
    /**
     * The list is stored as passed, so equality and hash follow its contents at the time they are
     * called.
     */
    public final ArrayList turns;
    public final int chatCount;

    public AiSnapshot(long j, String str, ArrayList arrayList, int i) {
        this.generation = j;
        this.summary = str;
        this.turns = arrayList;
        this.chatCount = i;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if ((obj instanceof AiSnapshot) && this.generation == ((AiSnapshot) obj).generation && this.summary.equals(((AiSnapshot) obj).summary) && this.turns.equals(((AiSnapshot) obj).turns) && this.chatCount == ((AiSnapshot) obj).chatCount) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the same four fields that equals compares, so equal snapshots hash alike.
        return Integer.hashCode(this.chatCount) + ((this.turns.hashCode() + d1.c_2.a(Long.hashCode(this.generation) * 31, 31, this.summary)) * 31);
    }

    @Override
    public final String toString() {
        return "AiSnapshot(generation=" + this.generation + ", summary=" + this.summary + ", turns=" + this.turns + ", chatCount=" + this.chatCount + ')';
    }
}
