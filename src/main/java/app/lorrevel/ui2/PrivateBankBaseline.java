/*
 * Holds two revision numbers and two string-keyed maps of BankMark, one named local and one named
 * cloud, with a JSON form and value-based equality. toJson writes both revisions as numbers and
 * each map as a nested object whose values come from BankMark.toJsonArray. The LinkedHashMap
 * copies keep the maps' iteration order. equals and hashCode both cover all four fields, and the
 * maps are compared with their own equals.
 */
package app.lorrevel.ui2;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivateBankBaseline {
    public final long localRevision;
    public final Map<String, BankMark> cloud;
    public final Map<String, BankMark> local;
    public final long revision;

    public PrivateBankBaseline(long revision, Map<String, BankMark> local, Map<String, BankMark> cloud, long localRevision) {
        this.revision = revision;
        this.local = local;
        this.cloud = cloud;
        this.localRevision = localRevision;
    }

    /**
     * An empty map is written as an empty JSON object rather than left out. The initial capacity
     * of each copy is whatever d1.y.b0 returns for the map's size.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("revision", this.revision).put("localRevision", this.localRevision);
        Map<String, Object> localJson = new LinkedHashMap<>(d1.y.b0(this.local.size()));
        for (Map.Entry<String, BankMark> entry : this.local.entrySet()) {
            localJson.put(entry.getKey(), entry.getValue().toJsonArray());
        }
        json.put("local", new JSONObject(localJson));
        Map<String, Object> cloudJson = new LinkedHashMap<>(d1.y.b0(this.cloud.size()));
        for (Map.Entry<String, BankMark> entry : this.cloud.entrySet()) {
            cloudJson.put(entry.getKey(), entry.getValue().toJsonArray());
        }
        return json.put("cloud", new JSONObject(cloudJson));
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PrivateBankBaseline)) {
            return false;
        }
        PrivateBankBaseline privateBankBaseline = (PrivateBankBaseline) other;
        if (this.revision != privateBankBaseline.revision || !Intrinsics.areEqual(this.local, privateBankBaseline.local) || !Intrinsics.areEqual(this.cloud, privateBankBaseline.cloud) || this.localRevision != privateBankBaseline.localRevision) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Combines the fields with the usual 31 multiplier in the order revision, local, cloud,
        // localRevision, so objects that are equal under equals get the same hash.
        return Long.hashCode(this.localRevision) + ((this.cloud.hashCode() + ((this.local.hashCode() + (Long.hashCode(this.revision) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "PrivateBankBaseline(revision=" + this.revision + ", local=" + this.local + ", cloud=" + this.cloud + ", localRevision=" + this.localRevision + ")";
    }
}
