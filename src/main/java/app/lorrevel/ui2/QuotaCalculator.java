/*
 * Computes a UsageSnapshot that pairs carried app-usage time with the time used so far, combining
 * counters in the LorreVel store with UsageRepository queries over the monitored packages together
 * with ownPackages. Each sample reads the store's inputs under its lock, runs the usage query
 * outside the lock and then checks again under the lock that nothing changed. A sample that passes
 * may raise the persisted quota floor. computeUsage ends by clearing the store's stale flag.
 */
package app.lorrevel.ui2;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;
import app.usage.UsageRepository;

import java.time.LocalDate;
import java.util.Set;

public final class QuotaCalculator {
    public final LorreVel store;
    /**
     * Holds this app's package name and the default dialer package, and is combined with the
     * monitored set before every query.
     */
    public final Set ownPackages;
    public final UsageRepository usageTracker;

    public QuotaCalculator(Context context, LorreVel lorreVel) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(lorreVel, "store");
        this.store = lorreVel;
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The repository gets the application context, so it keeps no reference to the caller's
        // context.
        this.usageTracker = new UsageRepository(applicationContext);
        this.ownPackages = d1.b0_2.e0(new String[]{context.getPackageName(), new PackageQuery(context).getDefaultDialerPackage()});
    }

    public final UsageSnapshot computeUsage() {
        long carriedMillis;
        long longValue;
        this.store.refreshDay();
        // When the feature is off or a question is pending, only the stored carried time is
        // reported. Otherwise usage from resumeSince to now is added; if resumeSince is missing
        // the store clock's time is used instead, which adds nothing unless that time is before
        // now.
        if (!this.store.isEnabled() || this.store.getPendingQuestion() != null) {
            carriedMillis = this.store.getCarriedMillis();
        } else {
            LorreVel lorreVel = this.store;
            synchronized (lorreVel) {
                longValue = lorreVel.state.optLong("resumeSince", ((Number) lorreVel.clock.invoke()).longValue());
            }
            long currentTimeMillis = System.currentTimeMillis();
            carriedMillis = this.store.getCarriedMillis() + (currentTimeMillis > longValue ? d1.k_2.w0(this.usageTracker.queryUsage(longValue, currentTimeMillis, d1.b0_2.a0(LorreVel.monitoredPackages(this.store.state), this.ownPackages)).values()) : 0L);
        }
        long j = carriedMillis;
        long usedMillis;
        // Samples usage at most twice; a sample only counts when the inputs did not change meanwhile.
        int i = 0;
        while (true) {
            // After two samples whose inputs changed during the query, the stored floor is
            // returned without a fresh sample.
            if (i >= 2) {
                usedMillis = this.store.getQuotaFloor();
                break;
            }
            LorreVel lorreVel2 = this.store;
            QuotaSamplingInputs samplingInputs;
            synchronized (lorreVel2) {
                lorreVel2.refreshDay();
                samplingInputs = lorreVel2.quotaState();
            }
            long currentTimeMillis2 = System.currentTimeMillis();
            Set packages = d1.b0_2.a0(samplingInputs.packages, this.ownPackages);
            long j2 = samplingInputs.carried;
            long sampledMillis;
            // With no packages, or a since value not before now, the sample is just the carried
            // time.
            if (!packages.isEmpty() && currentTimeMillis2 > samplingInputs.since) {
                sampledMillis = d1.k_2.w0(this.usageTracker.queryUsage(samplingInputs.since, currentTimeMillis2, packages).values());
            } else {
                sampledMillis = 0L;
            }
            long j4 = sampledMillis + j2;
            LorreVel lorreVel3 = this.store;
            Long l;
            synchronized (lorreVel3) {
                lorreVel3.refreshDay();
                LocalDate localDate = lorreVel3.getCurrentDate();
                Intrinsics.checkNotNullExpressionValue(localDate, "today(...)");
                // A sample is discarded if the day rolled over or the inputs changed while the
                // query ran, because it would then mix two states.
                if (!lorreVel3.isDayPast(localDate) && lorreVel3.quotaState().equals(samplingInputs)) {
                    long optLong = lorreVel3.state.optLong("quotaFloor");
                    Long limit = lorreVel3.quotaRemaining();
                    // The floor is persisted only after a 5 s step or once the limit is reached.
                    if (j4 > optLong && (j4 - optLong >= 5000L || limit != null && j4 >= limit.longValue())) {
                        lorreVel3.updateState(new QuotaFloorWriter(j4));
                    }
                    // The result never drops below the stored floor. For example, floor 60000 with
                    // sample 63000 returns 63000 without saving, while a sample of 65000 is saved
                    // and returned.
                    l = Long.valueOf(Math.max(j4, optLong));
                } else {
                    l = null;
                }
            }
            if (l != null) {
                usedMillis = l.longValue();
                break;
            }
            i++;
        }
        this.store.setQuotaStale(false);
        return new UsageSnapshot(j, usedMillis);
    }

    /** The callers' name for computeUsage(). */
    public final UsageSnapshot snapshot() {
        return computeUsage();
    }
}
