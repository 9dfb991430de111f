/*
 * Decides whether monitoring can run by finding the first unmet requirement and timing how long a
 * blocker has been present. stateLock holds the elapsed-realtime moment a blocker was first seen.
 * It is also the monitor used to read and update that moment.
 */
package app.lorrevel.ui2;

import android.content.Context;
import android.provider.Settings;

import kotlin.jvm.internal.Intrinsics;
import permissions.PermissionStatus;

public abstract class BlockerCheck {
    public static final kotlin.jvm.internal.Ref.ObjectRef<Long> stateLock;

    static {
        ElapsedRealtimeFunction clock = ElapsedRealtimeFunction.ELAPSED_REALTIME;
        stateLock = new kotlin.jvm.internal.Ref.ObjectRef<>();
    }

    public static final MonitoringReadiness checkBlocker(Context context, PermissionStatus permissions, boolean monitoring) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        kotlin.jvm.internal.Ref.ObjectRef<Long> lock = stateLock;
        // Checks accessibility, usage access, overlay permission, ServiceRegistry enablement and
        // readiness, in that order, and the first failure wins. null means none failed or
        // monitoring is off.
        GuardState guardState = monitoring ? !permissions.isAccessibilityEnabled() ? GuardState.ACCESSIBILITY_DISABLED : !permissions.hasUsageAccess() ? GuardState.USAGE_ACCESS : !Settings.canDrawOverlays(context) ? GuardState.OVERLAY : !ServiceRegistry.isEnabled() ? GuardState.ACCESSIBILITY_UNBOUND : !ServiceRegistry.ready ? GuardState.MONITOR_STOPPED : null : null;
        synchronized (lock) {
            if (guardState != null) {
                long now = ((Number) ElapsedRealtimeFunction.ELAPSED_REALTIME.invoke()).longValue();
                Long since = (Long) lock.element;
                long start;
                if (since != null) {
                    start = since;
                } else {
                    lock.element = Long.valueOf(now);
                    start = now;
                }
                // The first-seen time is kept across different blockers and reset only when none
                // remains. Example: a blocking state first seen at 10000 ms gives RECOVERING at
                // 14000 ms (4000 < 6000) and LIMITED at 17000 ms. A non-blocking state is LIMITED
                // at once.
                return new MonitoringReadiness(guardState.blocking && now - start < 6000L ? SessionState.RECOVERING : SessionState.LIMITED, guardState);
            }
            lock.element = null;
            return new MonitoringReadiness(SessionState.READY, null);
        }
    }
}
