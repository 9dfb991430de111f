/*
 * Runs one of three checks on a single app for MonitorService inside a coroutine. invoke builds a
 * copy through create with the given completion and runs that copy, so the captured service,
 * account, app name and kind carry into each run. Kind 0 yields the gate status paired with a
 * blocked-and-allowed flag. Kind 1 yields the status only when the app is blocked, and any other
 * kind yields the app's classification.
 */
package monitor;

import app.velbetra.android.service.MonitorService;
import app.lorrevel.ui2.ChildModeController;
import app.lorrevel.ui2.GateState;
import app.lorrevel.ui2.LorreVelHelper;

import results.CoroutineUtils;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

// Suspend lambda bodies that evaluate the gate state for one app in MonitorService, selected by kind.
public final class MonitorStateJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String appName;
    public final ChildModeController account;
    public final MonitorService service;
    /**
     * Selects the body. create maps any kind other than 0 or 1 to 2 in the copy, and 2 runs the
     * same default branch.
     */
    public final int kind;

    public MonitorStateJob(MonitorService service, ChildModeController account, String appName, Continuation c, int kind) { super(2, c); this.service=service; this.account=account; this.appName=appName; this.kind=kind; }

    @Override public final Object invoke(Object scope, Object completion) {
        CoroutineScope cs = (CoroutineScope) scope;
        Continuation c = (Continuation) completion;
        switch (kind) { case 0: return ((MonitorStateJob)create(cs, c)).invokeSuspend(Unit.INSTANCE);
                     case 1: return ((MonitorStateJob)create(cs, c)).invokeSuspend(Unit.INSTANCE);
                     default: return ((MonitorStateJob)create(cs, c)).invokeSuspend(Unit.INSTANCE); }
    }
    @Override public final Continuation create(Object value, Continuation c) {
        switch (kind) { case 0: return new MonitorStateJob(service, account, appName, c, 0);
                     case 1: return new MonitorStateJob(service, account, appName, c, 1);
                     default: return new MonitorStateJob(service, account, appName, c, 2); }
    }
    @Override public final Object invokeSuspend(Object result) {
        switch (kind) {
            case 0: CoroutineUtils.throwOnFailure(result); GateState st = LorreVelHelper.sharedInstance.buildStatus(service);
                    // isAllowedPackage is consulted only when isBlocked is true, so the flag is
                    // true only for an app that is both blocked and allowed for the account.
                    return new Pair(st, service.isBlocked(account, appName) && account.isAllowedPackage(appName));
            case 1: CoroutineUtils.throwOnFailure(result); GateState st1 = LorreVelHelper.sharedInstance.buildStatus(service);
                    // buildStatus runs before the blocked check, so the status is computed even
                    // when null is returned.
                    return service.isBlocked(account, appName) ? st1 : null;
            // Passes null where the classification callers in RuleUpdateJob pass an activity class
            // name, so only the account and package name are given.
            default: CoroutineUtils.throwOnFailure(result); return service.classifyApp(account, appName, null);
        }
    }
}
