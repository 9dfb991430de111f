/*
 * Immutable value record of one usage event, holding a package, class, event type and timestamp.
 * Equality and hashing cover all four fields, so ForegroundTracker can keep events in a set and
 * drop exact repeats.
 */
package app.usage;

import d1.c_2;
import kotlin.jvm.internal.Intrinsics;

public final class AppEvent {

    public final String packageName;

    public final String className;

    public final EventType type;

    public final long timestamp;

    /**
     * Only className is null-checked here; the other arguments are stored as given.
     */
    public AppEvent(String str, String str2, EventType eventType, long j) {
        Intrinsics.checkNotNullParameter(str2, "className");
        this.packageName = str;
        this.className = str2;
        this.type = eventType;
        this.timestamp = j;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppEvent)) {
            return false;
        }
        AppEvent appEvent = (AppEvent) obj;
        // type is compared with == because enum constants are singletons.
        return Intrinsics.areEqual(this.packageName, appEvent.packageName) && Intrinsics.areEqual(this.className, appEvent.className) && this.type == appEvent.type && this.timestamp == appEvent.timestamp;
    }

    public final int hashCode() {
        return Long.hashCode(this.timestamp) + ((this.type.hashCode() + c_2.a(this.packageName.hashCode() * 31, 31, this.className)) * 31);
    }

    public final String toString() {
        return "AppEvent(packageName=" + this.packageName + ", className=" + this.className + ", type=" + this.type + ", timestamp=" + this.timestamp + ")";
    }
}
