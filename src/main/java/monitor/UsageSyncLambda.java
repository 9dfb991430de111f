/*
 * Coroutine body run on a MonitorService, where the label selects the work: reading the current
 * gate block reason or the full gate status, cleaning up installed apps through ValraNixManager,
 * reading usage events to find the foreground package, or scheduling the service's next check.
 * create copies service and label into a new instance and invoke runs it; for labels 1 and 4
 * invoke returns Unit whatever the body returns.
 */
package monitor;

import android.app.usage.UsageEvents;
import android.content.Context;

import app.valranix.ValraNixManager;

import app.velbetra.android.service.MonitorService;

import app.lorrevel.ui2.LorreVelHelper;
import app.lorrevel.ui2.QuotaCalculator;

import app.usage.AppEvent;
import app.usage.EventType;
import app.usage.EventTypes;
import app.usage.ForegroundObservation;
import app.usage.ForegroundTracker;
import app.usage.UsageTracker;

import a.a_2;

import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

//用量同步累计
public final class UsageSyncLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<Object, Object, Object> {
    public final MonitorService service;
    public final int label;

    public UsageSyncLambda(MonitorService monitorService, kotlin.coroutines.Continuation continuation, int i) {
        super(2, continuation);
        this.label = i;
        this.service = monitorService;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.label;
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) obj;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) obj2;
        switch (i) {
            case 0:
                return ((UsageSyncLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                UsageSyncLambda lambda = (UsageSyncLambda) create(coroutineScope, continuation);
                lambda.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            case 2:
                return ((UsageSyncLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 3:
                return ((UsageSyncLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                UsageSyncLambda lambda2 = (UsageSyncLambda) create(coroutineScope, continuation);
                lambda2.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
        }
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        switch (this.label) {
            case 0:
                return new UsageSyncLambda(this.service, continuation, 0);
            case 1:
                return new UsageSyncLambda(this.service, continuation, 1);
            case 2:
                return new UsageSyncLambda(this.service, continuation, 2);
            case 3:
                return new UsageSyncLambda(this.service, continuation, 3);
            default:
                return new UsageSyncLambda(this.service, continuation, 4);
        }
    }

    //使用用量访问器提供的当前应用
    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.label;
        Unit unit = Unit.INSTANCE;
        MonitorService monitorService = this.service;
        switch (i) {
            case 0:
                a_2.V(obj);
                return LorreVelHelper.sharedInstance.buildStatus(monitorService).reason;
            case 1:
                a_2.V(obj);
                ValraNixManager valraNixManager = new ValraNixManager(monitorService);
                Set exemptPackages = MonitorService.exemptPackages;
                // The quiz state is passed together with the current time read from its own clock.
                valraNixManager.cleanUpInstalledApps(monitorService.getQuizState(), ((Number) monitorService.getQuizState().clock.invoke()).longValue());
                return unit;
            case 2:
                a_2.V(obj);
                LorreVelHelper lorreVelHelper = LorreVelHelper.sharedInstance;
                Context context = monitorService;
                return lorreVelHelper.buildStatus(context);
            case 3:
                a_2.V(obj);
                UsageTracker usageTracker = (UsageTracker) monitorService.clockProvider.getValue();
                long jCurrentTimeMillis = System.currentTimeMillis();
                // If the wall clock has gone back before the last query, the tracker starts over:
                // the last time is cleared and a new ForegroundTracker drops earlier visibility
                // state.
                if (jCurrentTimeMillis < usageTracker.lastQueryTime) {
                    usageTracker.lastQueryTime = 0L;
                    Set exemptedPackages = usageTracker.exemptedPackages;
                    usageTracker.foregroundTracker = new ForegroundTracker(exemptedPackages);
                }
                // The first query looks back 24 hours (86400000 ms); later ones start 30 s before
                // the previous query end, e.g. a last query at 1,000,000 ms starts the next at
                // 970,000 ms. A negative start is clamped to 0 below.
                long startTime = usageTracker.lastQueryTime == 0L ? jCurrentTimeMillis - 86400000L : usageTracker.lastQueryTime - 30000L;
                UsageEvents usageEventsQueryEvents = usageTracker.usageStatsManager.queryEvents(startTime >= 0L ? startTime : 0L, jCurrentTimeMillis);
                // A null result is treated as missing usage access and throws.
                if (usageEventsQueryEvents == null) {
                    throw new IllegalStateException("使用情况访问不可用");
                }
                // One Event object is reused for every getNextEvent call, so its fields are copied
                // into a new AppEvent before the next event overwrites them.
                UsageEvents.Event event = new UsageEvents.Event();
                while (usageEventsQueryEvents.hasNextEvent()) {
                    usageEventsQueryEvents.getNextEvent(event);
                    EventType type = EventTypes.toEventType(event.getEventType());
                    // Event types that EventTypes does not map are skipped; null package or class
                    // names are passed on as empty strings.
                    if (type != null) {
                        ForegroundTracker foregroundTracker = usageTracker.foregroundTracker;
                        String eventPackage = event.getPackageName();
                        if (eventPackage == null) {
                            eventPackage = "";
                        }
                        String eventClass = event.getClassName();
                        if (eventClass == null) {
                            eventClass = "";
                        }
                        foregroundTracker.onEvent(new AppEvent(eventPackage, eventClass, type, event.getTimeStamp()));
                    }
                }
                // The query end becomes the next start point only after every event has been fed
                // to the tracker.
                usageTracker.lastQueryTime = jCurrentTimeMillis;
                ForegroundTracker foregroundTracker2 = usageTracker.foregroundTracker;
                // No package is reported while the tracker sees no visible classes, even if it
                // still remembers a current package.
                String foregroundPackage = foregroundTracker2.visibleClasses.isEmpty() ? null : foregroundTracker2.currentPackage;
                return new ForegroundObservation(usageTracker.foregroundTracker.lastTimestamp, foregroundPackage, null);
            default:
                a_2.V(obj);
                Set exemptedPackages2 = MonitorService.exemptPackages;
                monitorService.scheduleCheck();
                return unit;
        }
    }
}
