/*
 * App-selection item carrying a non-null list of apps; equality, hash and text form all delegate
 * to that list, so two items with equal lists are equal.
 */
package app.lorrevel.ui2;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Selected implements common.AppSelectionItem {
    public final List apps;

    public Selected(List list) {
        Intrinsics.checkNotNullParameter(list, "apps");
        this.apps = list;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Selected)) {
            return false;
        }
        return Intrinsics.areEqual(this.apps, ((Selected) obj).apps);
    }

    @Override
    public final int hashCode() {
        // Changing the list's contents changes this hash.
        return this.apps.hashCode();
    }

    @Override
    public final String toString() {
        return "Selected(apps=" + this.apps + ")";
    }
}
