/*
 * Brings the stored hourly usage totals for one owner up to date. invoke works out the window to
 * read from the stored cursor and several limits. It skips the work when the store isn't active
 * for that owner, the package set is empty, or usage access isn't granted; otherwise it sums usage
 * sessions into hourly buckets. The result is written through RevisionUpdater only if, under the
 * store lock, the cursor still hasn't moved past the start of the window.
 */
package app.lorrevel.ui2;

import app.valranix.AppUtils;
import app.usage.UsageAccumulator;
import app.usage.UsageRepository;

import java.util.LinkedHashMap;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;

public final class UsageSyncTask implements kotlin.jvm.functions.Function2 {
    public final UsageTracker owner;
    public final long since;
    public final long until;
    public final Set packageFilter;

    public UsageSyncTask(UsageTracker usageTracker, long since, long until, Set packageFilter) {
        this.owner = usageTracker;
        this.since = since;
        this.until = until;
        this.packageFilter = packageFilter;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        UsageTracker tracker = this.owner;
        long since = this.since;
        long until = this.until;
        Set packageFilter = this.packageFilter;
        String ownerName = (String) first;
        ((Long) second).longValue();
        Intrinsics.checkNotNullParameter(ownerName, "owner");
        EventStore cursor = tracker.store;
        // The window starts at the latest of since, the analyticsLoginSince preference, and seven
        // days (604800000 ms) before until.
        long start = Math.max(since, Math.max(until - 604800000L, ((ParentAccountManager) tracker.ownerSource.getValue()).prefs.getLong("analyticsLoginSince", 0L)));
        long from;
        synchronized (cursor) {
            if (cursor.isActiveFor(ownerName)) {
                from = Math.max(cursor.loadCache().optLong("through"), start);
            } else {
                // Long.MAX_VALUE makes the from < until check below fail, so an owner the store
                // isn't active for gets no work.
                from = Long.MAX_VALUE;
            }
        }
        Set packages = d1.b0_2.a0(packageFilter, d1.b0_2.e0(new String[]{tracker.context.getPackageName(), ((DevicePolicyHelper) tracker.sessionSource.getValue()).homePackage()}));
        if (from < until && !packages.isEmpty()) {
            java.util.Set granted = GateHelpers.getGrantedFeatures(tracker.context);
            PermissionKind usage = PermissionKind.USAGE;
            if (granted.contains(usage)) {
                UsageRepository repository = (UsageRepository) tracker.statusSource.getValue();
                // Hourly buckets covering [from, until), all starting at zero.
                LinkedHashMap buckets = new LinkedHashMap();
                // Buckets start at the hour containing from: with from = 5400000 and until =
                // 9000000, the keys are 3600000 and 7200000.
                for (long hour = Math.floorDiv(from, 3600000L) * 3600000L; hour < until; hour += 3600000L) {
                    buckets.put(hour, 0L);
                }
                AppUtils.aggregateUsageSessions(repository.query(from, until), from, until, new UsageAccumulator(packages, buckets));
                EventStore cursorAfter = tracker.store;
                synchronized (cursorAfter) {
                    // The store lock isn't held during the query, so this re-check skips the write
                    // if the owner is no longer active or another run has already advanced through
                    // past from.
                    if (cursorAfter.isActiveFor(ownerName) && from >= cursorAfter.loadCache().optLong("through") && until > from) {
                        cursorAfter.modify(new RevisionUpdater(buckets, until, cursorAfter));
                    }
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
