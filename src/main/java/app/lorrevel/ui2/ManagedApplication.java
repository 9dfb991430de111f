/*
 * An immutable value for one app as listed by ValraNixManager: package name, label, system flag,
 * optional reason text and enabled flag. equals compares all five fields.
 */
package app.lorrevel.ui2;

import d1.HashUtils;
import kotlin.jvm.internal.Intrinsics;

public final class ManagedApplication {
    public final boolean enabled;
    public final String label;
    public final String packageName;
    /**
     * May be null; equals and hashCode both treat null as a valid value.
     */
    public final String reason;
    public final boolean system;

    public ManagedApplication(String packageName, String label, boolean system, String reason, boolean enabled) {
        this.packageName = packageName;
        this.label = label;
        this.system = system;
        this.reason = reason;
        this.enabled = enabled;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ManagedApplication)) {
            return false;
        }
        ManagedApplication managedApplication = (ManagedApplication) obj;
        return Intrinsics.areEqual(this.packageName, managedApplication.packageName) && Intrinsics.areEqual(this.label, managedApplication.label) && this.system == managedApplication.system && Intrinsics.areEqual(this.reason, managedApplication.reason) && this.enabled == managedApplication.enabled;
    }

    public final int hashCode() {
        // Fields are folded with factor 31 in constructor order. packageName is dereferenced
        // directly, so it must be non-null for hashing.
        int combineBoolean = HashUtils.combineBoolean(HashUtils.combineString(this.packageName.hashCode() * 31, 31, this.label), 31, this.system);
        String str = this.reason;
        // A null reason adds 0 before the final multiply by 31, and enabled is added last.
        return Boolean.hashCode(this.enabled) + ((combineBoolean + (str == null ? 0 : str.hashCode())) * 31);
    }

    public final String toString() {
        return "ManagedApplication(packageName=" + this.packageName + ", label=" + this.label + ", system=" + this.system + ", reason=" + this.reason + ", enabled=" + this.enabled + ')';
    }

    /**
     * Convenience form for a non-system, enabled app, with a fixed reason text saying the app
     * cannot be read for now.
     */
    public ManagedApplication(String packageName, String label) {
        this(packageName, label, false, "暂时无法读取此应用", true);
    }
}
