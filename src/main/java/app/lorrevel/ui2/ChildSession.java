/*
 * Value record of a session's flags, its policy backup and the suspension and restriction sets it
 * owns, with copy-by-mask, JSON output and value equality. copy builds a new instance from an
 * existing one, taking some fields from it and others from the arguments or defaults, depending on
 * the mask bits. toJson writes every field under its own name, nesting the backup through its own
 * toJson and writing the two sets as arrays. equals and hashCode both cover all eight fields.
 */
package app.lorrevel.ui2;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class ChildSession {
    public final boolean compatible;
    public final ChildPolicyBackup backup;
    public final Set ownedSuspensions;
    public final boolean overview;
    public final Set ownedRestrictions;
    public final boolean requested;
    public final boolean startTiming;
    public final boolean systemGestures;

    // The bits of mask choose which values are taken over from the given session.
    public static ChildSession copy(ChildSession session, Set ownedSuspensions, LinkedHashSet ownedRestrictions, int mask) {
        // Bit 0x80 keeps the session's ownedRestrictions instead of the argument; whichever set is
        // chosen must not be null.
        Set restrictions = (mask & 0x80) != 0 ? session.ownedRestrictions : ownedRestrictions;
        Intrinsics.checkNotNullParameter(restrictions, "ownedRestrictions");
        // Bit 1 keeps requested and bit 16 keeps startTiming; otherwise each becomes false. Bit 4
        // keeps ownedSuspensions instead of the argument. backup, compatible, systemGestures and
        // overview always come from the session. Example: mask 0x95 (1+4+16+0x80) reproduces the
        // session's values, while mask 0 clears both flags and uses the two passed sets.
        return new ChildSession(
                (mask & 1) != 0 ? session.requested : false,
                session.backup,
                (mask & 4) != 0 ? session.ownedSuspensions : ownedSuspensions,
                session.compatible,
                (mask & 16) != 0 ? session.startTiming : false,
                session.systemGestures,
                session.overview,
                restrictions);
    }

    public ChildSession(boolean requested, ChildPolicyBackup backup, Set ownedSuspensions, boolean compatible, boolean startTiming, boolean systemGestures, boolean overview, Set ownedRestrictions) {
        super();
        // Only ownedRestrictions is null-checked here, yet hashCode dereferences backup and
        // ownedSuspensions, so those must be non-null as well.
        Intrinsics.checkNotNullParameter(ownedRestrictions, "ownedRestrictions");
        this.requested = requested;
        this.backup = backup;
        this.ownedSuspensions = ownedSuspensions;
        this.compatible = compatible;
        this.startTiming = startTiming;
        this.systemGestures = systemGestures;
        this.overview = overview;
        this.ownedRestrictions = ownedRestrictions;
    }

    /**
     * Builds a new JSONObject on each call; a JSONException from any put propagates to the caller
     * as declared.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("requested", this.requested)
                .put("backup", this.backup.toJson())
                .put("ownedSuspensions", new JSONArray(d1.k_2.u0(this.ownedSuspensions)))
                .put("compatible", this.compatible)
                .put("startTiming", this.startTiming)
                .put("systemGestures", this.systemGestures)
                .put("overview", this.overview)
                .put("ownedRestrictions", new JSONArray(d1.k_2.u0(this.ownedRestrictions)));

    }

    /**
     * Compares the flags with != and the backup and both sets with Intrinsics.areEqual, stopping
     * at the first difference. The same reference returns true at once.
     */
    @Override
    public final boolean equals(Object other) {
        boolean result = true;
        if(this == other) {
        }
        else if(!(other instanceof ChildSession)) {
            result = false;
        }
        else {
            if(this.requested != ((ChildSession) other).requested) {
                result = false;
            }
            else if(!Intrinsics.areEqual(this.backup, ((ChildSession) other).backup)) {
                result = false;
            }
            else if(!Intrinsics.areEqual(this.ownedSuspensions, ((ChildSession) other).ownedSuspensions)) {
                result = false;
            }
            else if(this.compatible != ((ChildSession) other).compatible) {
                result = false;
            }
            else if(this.startTiming != ((ChildSession) other).startTiming) {
                result = false;
            }
            else if(this.systemGestures != ((ChildSession) other).systemGestures) {
                result = false;
            }
            else if(this.overview != ((ChildSession) other).overview) {
                result = false;
            }
            else {
                if(Intrinsics.areEqual(this.ownedRestrictions, ((ChildSession) other).ownedRestrictions)) {
                    return result;
                }

                result = false;
            }
        }

        return result;
    }

    @Override
    public final int hashCode() {
        // Starts from requested and backup and folds in ownedSuspensions. It then passes the
        // running value and each remaining flag through d1.c_2.b with 0x1F and adds the
        // ownedRestrictions hash last, covering the same eight fields as equals.
        return this.ownedRestrictions.hashCode() + d1.c_2.b(d1.c_2.b(d1.c_2.b(d1.c_2.b((this.ownedSuspensions.hashCode() + ((Boolean.hashCode(this.requested) * 0x1F + this.backup.hashCode()) * 0x1F)) * 0x1F, 0x1F, this.compatible), 0x1F, this.startTiming), 0x1F, this.systemGestures), 0x1F, this.overview);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("ChildSession(requested=");
        builder.append(this.requested);
        builder.append(", backup=");
        builder.append(this.backup);
        builder.append(", ownedSuspensions=");
        builder.append(this.ownedSuspensions);
        builder.append(", compatible=");
        builder.append(this.compatible);
        builder.append(", startTiming=");
        builder.append(this.startTiming);
        builder.append(", systemGestures=");
        builder.append(this.systemGestures);
        builder.append(", overview=");
        builder.append(this.overview);
        builder.append(", ownedRestrictions=");
        builder.append(this.ownedRestrictions);
        builder.append(")");
        return builder.toString();
    }
}
