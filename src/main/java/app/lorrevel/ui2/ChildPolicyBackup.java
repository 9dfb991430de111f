/*
 * Immutable value holding a snapshot of a child device policy: the home package, two package sets,
 * a restrictions int and the uninstall-block flag. It can be turned into JSON, and equality
 * compares all five fields.
 */
package app.lorrevel.ui2;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class ChildPolicyBackup {
    public final Set<String> packages;
    public final Set<String> userControl;
    public final boolean uninstallBlocked;
    public final int features;
    public final String home;

    /**
     * The argument order differs from the field names: userRestrictions is stored as features, and
     * controlledProtectedPkgs is stored as userControl.
     */
    public ChildPolicyBackup(String homePkg, Set<String> packages, int userRestrictions, boolean uninstallBlocked, Set<String> controlledProtectedPkgs) {
        this.home = homePkg;
        this.packages = packages;
        this.features = userRestrictions;
        this.uninstallBlocked = uninstallBlocked;
        this.userControl = controlledProtectedPkgs;
    }

    public final JSONObject toJson() throws JSONException {
        // A null home is written as an empty string, so the JSON cannot tell null from empty. Both
        // sets go through d1.k_2.u0 and are then wrapped in arrays.
        JSONObject jSONObjectPut = new JSONObject()
            .put("home", this.home == null ? "" : this.home)
            .put("packages", new JSONArray(d1.k_2.u0(this.packages)))
            .put("features", this.features)
            .put("uninstallBlocked", this.uninstallBlocked)
            .put("userControl", new JSONArray(d1.k_2.u0(this.userControl)));
        return jSONObjectPut;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChildPolicyBackup)) {
            return false;
        }
        ChildPolicyBackup childPolicyBackup = (ChildPolicyBackup) o;
        if (!Intrinsics.areEqual(this.home, childPolicyBackup.home)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.packages, childPolicyBackup.packages)) {
            return false;
        }
        if (this.features != childPolicyBackup.features) {
            return false;
        }
        if (this.uninstallBlocked != childPolicyBackup.uninstallBlocked) {
            return false;
        }
        if (Intrinsics.areEqual(this.userControl, childPolicyBackup.userControl)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        String str = this.home;
        // A null home counts as 0. packages and userControl are dereferenced here, though, so both
        // sets must be non-null.
        return this.userControl.hashCode() + d1.c_2.b((Integer.hashCode(this.features) + ((this.packages.hashCode() + ((str == null ? 0 : str.hashCode()) * 31)) * 31)) * 31, 31, this.uninstallBlocked);
    }

    @Override
    public final String toString() {
        return "ChildPolicyBackup(home=" + this.home + ", packages=" + this.packages + ", features=" + this.features + ", uninstallBlocked=" + this.uninstallBlocked + ", userControl=" + this.userControl + ")";
    }
}
