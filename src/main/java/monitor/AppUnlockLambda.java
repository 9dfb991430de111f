/*
 * Coroutine body that answers package questions for a ChildModeController, with the label picking
 * the task: label 0 reports whether a package is not allowed, label 1 whether it is the current
 * launcher, and any other label checks that a child may open the package and arms it as the
 * pending launch. create copies the controller, package and label into a new instance, and invoke
 * runs that copy. The launch checks throw IllegalStateException with a message for the child at
 * the first rule that fails; returning normally means the package passed.
 */
package monitor;

import android.content.Context;

import d1.b0_2;
import d1.k_2;

import java.util.LinkedHashSet;
import java.util.Set;

import app.lorrevel.ui2.BlockReason;
import app.lorrevel.ui2.Catalog;
import app.lorrevel.ui2.ChildModeController;
import app.lorrevel.ui2.GateState;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.LorreVelHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import a.a_2;

//解锁app
public final class AppUnlockLambda extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Chooses the task in create, invoke and invokeSuspend; it is fixed at construction and copied
     * into each new instance.
     */
    public final int label;
    public final ChildModeController lock;
    public final String packageName;

    public AppUnlockLambda(ChildModeController controller, String pkg, kotlin.coroutines.Continuation continuation, int i) {
        super(2, continuation);
        this.label = i;
        this.lock = controller;
        this.packageName = pkg;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.label;
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) obj;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) obj2;
        switch (i) {
            case 0:
                return ((AppUnlockLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((AppUnlockLambda) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
            // For the launch task the body's result is dropped and Unit returned, so callers learn
            // of a refusal only through the thrown exception.
            default:
                AppUnlockLambda lambda = (AppUnlockLambda) create(coroutineScope, continuation);
                lambda.invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
        }
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        switch (this.label) {
            case 0:
                String str = this.packageName;
                return new AppUnlockLambda(this.lock, str, continuation, 0);
            case 1:
                String str2 = this.packageName;
                return new AppUnlockLambda(this.lock, str2, continuation, 1);
            default:
                String str3 = this.packageName;
                return new AppUnlockLambda(this.lock, str3, continuation, 2);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.label) {
            case 0:
                a_2.V(obj);
                return Boolean.valueOf(!this.lock.isAllowedPackage(this.packageName));
            case 1:
                a_2.V(obj);
                return Boolean.valueOf(this.lock.isCurrentLauncher(this.packageName));
            default:
                a_2.V(obj);
                ChildModeController controller = this.lock;
                String packageName = this.packageName;
                LorreVelHelper lorreVelHelper = LorreVelHelper.sharedInstance;
                Context context = controller.context;
                Intrinsics.checkNotNullExpressionValue(context, "access$getContext$p(...)");
                // The gate state is read before taking the controller's lock, and this same
                // snapshot is later handed to applyGateState.
                GateState gateState = lorreVelHelper.buildStatus(context);
                // All checks and the pending-package writes run under the controller's monitor, so
                // another thread synchronized on it never sees a half-set pending launch.
                synchronized (controller) {
                    if (!controller.isLockActive() || !controller.isLockConfirmed()) {
                        throw new IllegalStateException("系统锁定未确认，请先返回儿童桌面或联系家长");
                    }
                    if (controller.isSettingUp()) {
                        throw new IllegalStateException("正在完成管控设置，请稍候再选择应用");
                    }
                    LorreVelHelper gateHelper = LorreVel.helper;
                    Context gateContext = controller.context;
                    Intrinsics.checkNotNullExpressionValue(gateContext, "context");
                    LorreVel lorreVel = gateHelper.getGateStore(gateContext);
                    Catalog catalog = controller.getCatalog();
                    LinkedHashSet addedPackages = catalog.controllable;
                    Set removedPackages = catalog.forbidden;
                    Set freePackages = catalog.retained;
                    // The package must be in the collection b0_2.b0 builds from the store's
                    // controlled packages, the catalog's controllable set and its retained set,
                    // and must not be forbidden; forbidden wins even when the package is listed.
                    if (!b0_2.b0(b0_2.b0(lorreVel.controlledPackages(), k_2.m0(lorreVel.allPackagesOrdered(), addedPackages)), freePackages).contains(packageName) || removedPackages.contains(packageName)) {
                        throw new IllegalStateException("请先由家长把应用添加到儿童桌面");
                    }
                    // Schedule, quiz and time limits apply only to controlled packages that are
                    // not retained; a SCHEDULE reason gets its own message, any other reason
                    // except NONE the general one.
                    if (lorreVel.controlledPackages().contains(packageName) && !freePackages.contains(packageName)) {
                        BlockReason blockReason = gateState.reason;
                        if (blockReason == BlockReason.SCHEDULE) {
                            throw new IllegalStateException("现在不在家长设定的可用时段内");
                        }
                        if (blockReason != BlockReason.NONE) {
                            throw new IllegalStateException("当前有答题、用时或暂停限制");
                        }
                    }
                    // Already in lock task mode, no pending launch is set up and the method
                    // returns after the checks above.
                    if (!controller.isInLockTask()) {
                        controller.setPendingPackage(packageName);
                        // The pending package starts unapproved; applyGateState then decides, and
                        // a false result throws with the controller's status message.
                        controller.setPendingApproved(false);
                        if (!controller.applyGateState(gateState)) {
                            String statusMessage = controller.getStatusMessage();
                            throw new IllegalStateException(statusMessage.toString());
                        }
                        // Even after the gate passes, the launch policy must list the package as
                        // launchable and must not mark it restricted.
                        if (!controller.launchPolicy.launchablePackages().contains(packageName) || controller.launchPolicy.isRestricted(packageName)) {
                            throw new IllegalStateException("系统未确认此应用可以启动");
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
