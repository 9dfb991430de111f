/*
 * Holds three coroutine bodies: two classify a foreground app for MonitorService, and one saves a
 * parent's day rules from ParentRulesActivity. invoke builds a fresh copy through create, which
 * re-casts the untyped fields to the types its kind expects, and then runs it. Kind 2 hands back
 * Unit; the others return the classification. The rule save first computes usage, then checks the
 * parent's authorization and writes the rules inside one lock on the activity's session.
 */
package monitor;

import android.content.ContextWrapper;

import app.velbetra.android.lorrevel.ParentRulesActivity;
import app.velbetra.android.service.MonitorService;
import app.lorrevel.ui2.ChildModeController;
import app.lorrevel.ui2.ManualRuleForm;
import app.lorrevel.ui2.ParentAuthGate;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.QuotaCalculator;
import app.lorrevel.ui2.UsageSnapshot;
import app.usage.ForegroundObservation;

import results.CoroutineUtils;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

import java.time.DayOfWeek;

// Suspend lambda bodies for MonitorService (kinds 0 and 1) and ParentRulesActivity (kind 2), selected by kind.
public final class RuleUpdateJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ContextWrapper ctx;   // MonitorService or ParentRulesActivity
    public final Object first;         // ChildModeController, or a ManualRuleForm that may be null
    public final Object second;        // String packageName, or DayOfWeek
    public final Object third;         // ForegroundObservation (may be null for kind 1), or a ManualRuleForm
    /**
     * create re-casts the fields according to this value, so a job whose fields have the wrong
     * types for its kind fails with ClassCastException when invoked.
     */
    public final int     kind;

    public RuleUpdateJob(ContextWrapper ctx, Object first, Object second, Object third, Continuation c, int kind) { super(2, c); this.ctx=ctx; this.first=first; this.second=second; this.third=third; this.kind=kind; }

    @Override public final Object invoke(Object scope, Object completion) {
        CoroutineScope cs = (CoroutineScope) scope;
        Continuation c = (Continuation) completion;
        switch (kind) { case 0: return ((RuleUpdateJob)create(cs, c)).invokeSuspend(Unit.INSTANCE);
                     case 1: return ((RuleUpdateJob)create(cs, c)).invokeSuspend(Unit.INSTANCE);
                     default: ((RuleUpdateJob)create(cs, c)).invokeSuspend(Unit.INSTANCE); return Unit.INSTANCE; }
    }
    @Override public final Continuation create(Object value, Continuation c) {
        switch (kind) { case 0: return new RuleUpdateJob((MonitorService)ctx, (ChildModeController)first, (String)second, (ForegroundObservation)third, c, 0);
                     case 1: return new RuleUpdateJob((MonitorService)ctx, (ChildModeController)first, (String)second, (ForegroundObservation)third, c, 1);
                     default: return new RuleUpdateJob((ParentRulesActivity)ctx, (ManualRuleForm)first, (DayOfWeek)second, (ManualRuleForm)third, c, 2); }
    }
    @Override public final Object invokeSuspend(Object result) {
        switch (kind) {
            case 0: CoroutineUtils.throwOnFailure(result); MonitorService service = (MonitorService)ctx;
                    // The observation must be non-null on this path, since its class name is read
                    // without a check.
                    return service.classifyApp((ChildModeController)first, (String)second, ((ForegroundObservation)third).className);
            case 1: CoroutineUtils.throwOnFailure(result); MonitorService monitorService = (MonitorService)ctx;
                    String cls = third != null ? ((ForegroundObservation)third).className : null;
                    String pkg = third != null ? ((ForegroundObservation)third).packageName : null;
                    // The class name is forwarded only when the observation is for the same
                    // package. For example, an observation of package a.b with class a.b.Main
                    // gives a.b.Main when second is a.b, but null when second is c.d. With no
                    // observation the class name is null.
                    String matchedCls = Intrinsics.areEqual(pkg, (String)second) ? cls : null;
                    return monitorService.classifyApp((ChildModeController)first, (String)second, matchedCls);
            default: CoroutineUtils.throwOnFailure(result); ParentRulesActivity activity = (ParentRulesActivity)ctx;
                    // Usage is computed before the lock is taken, so the lock covers only the
                    // authorization check and the rule write.
                    UsageSnapshot usage = new QuotaCalculator(activity, activity.getSession()).computeUsage();
                    LorreVel qg = ((ParentRulesActivity)ctx).getSession();
                    // Locking the session object serializes this check-and-write with any other
                    // code that synchronizes on the same object.
                    synchronized (qg) {
                        ParentRulesActivity rulesActivity = (ParentRulesActivity)ctx;
                        // Rejects the save when the session's auth revision no longer passes
                        // ParentAuthGate; the message tells the parent that verification has
                        // expired and the settings must be reopened.
                        if (!ParentAuthGate.isAuthorized(rulesActivity.getSession().getAuthRevision())) { throw new IllegalArgumentException("家长验证已过期，请重新打开设置"); }
                        // A null first form takes the weekly-rule path, which requires a day. A
                        // non-null form saves both forms for that day through saveManualRules.
                        if (first == null) {
                            LorreVel gate = ((ParentRulesActivity)ctx).getSession();
                            DayOfWeek day = (DayOfWeek)second;
                            if (day == null) { throw new IllegalStateException("Required value was null."); }
                            gate.updateWeekRule(day, (ManualRuleForm)third, usage);
                        } else {
                            ((ParentRulesActivity)ctx).getSession().saveManualRules((DayOfWeek)second, (ManualRuleForm)third, (ManualRuleForm)first, usage);
                        }
                    }
                    return Unit.INSTANCE;
        }
    }
}
