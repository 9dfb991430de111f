/*
 * Value type for an app entry: package name, display label, the ComponentName to start, and
 * whether it can be launched, with equality over all four fields.
 */
package app.lorrevel.ui2;

import android.content.ComponentName;

import d1.c_2;
import kotlin.jvm.internal.Intrinsics;

public final class ChildApp {
    public final String pkg;
    public final String label;
    public final ComponentName component;
    public final boolean launchable;

    public ChildApp(String str, String str2, ComponentName componentName, boolean z) {
        this.pkg = str;
        this.label = str2;
        this.component = componentName;
        this.launchable = z;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChildApp)) {
            return false;
        }
        ChildApp childApp = (ChildApp) obj;
        // Intrinsics.areEqual tolerates null fields, so equals works even where hashCode would
        // throw.
        if (!Intrinsics.areEqual(this.pkg, childApp.pkg)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, childApp.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.component, childApp.component)) {
            return false;
        }
        return this.launchable == childApp.launchable;
    }

    public final int hashCode() {
        // Starts from the pkg hash, folds in label through c_2.a, then adds component and
        // launchable with factors of 31; pkg and component must be non-null here.
        return Boolean.hashCode(this.launchable) + ((this.component.hashCode() + c_2.a(this.pkg.hashCode() * 31, 31, this.label)) * 31);
    }

    public final String toString() {
        return "ChildApp(pkg=" + this.pkg + ", label=" + this.label + ", component=" + this.component + ", launchable=" + this.launchable + ")";
    }
}
