/*
 * Coroutine body that decides whether a package may be opened and, if so, returns its launch
 * intent from PackageQuery. An allowed-while-unlocked check always applies. Unless emergency is
 * set, the store must also be enabled and the package both visible and allowed. A failed check
 * throws IllegalStateException with a message saying the app is temporarily unavailable.
 */
package app.lorrevel.ui2;

import android.content.Context;

import a.CoroutineUtils;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

public final class UnlockCheckJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final boolean emergency;
    public final LorreVel store;
    public final ChildModeController checker;
    public final String packageName;

    public UnlockCheckJob(boolean emergency, LorreVel store, ChildModeController checker, String packageName, Continuation completion) {
        super(2, completion);
        this.emergency = emergency;
        this.store = store;
        this.checker = checker;
        this.packageName = packageName;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        // A fresh job is built for the continuation and its body runs at once, so the launch
        // intent or the exception goes straight to the caller.
        return ((UnlockCheckJob) create(scope, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        ChildModeController checker = this.checker;
        String packageName = this.packageName;
        return new UnlockCheckJob(this.emergency, this.store, checker, packageName, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume value is rethrown before any check is made.
        CoroutineUtils.throwOnFailure(result);
        LorreVel store = this.store;
        String packageName = this.packageName;
        ChildModeController checker = this.checker;
        if (!ChildModeController.Companion.isPackageAllowedUnlocked(store, packageName, checker)) {
            throw new IllegalStateException("此应用暂时不可用");
        }
        // Emergency skips only these three checks, not the allowed-while-unlocked check above.
        if (!this.emergency && (!store.isEnabled() || checker.isHiddenPackage(packageName) || !checker.isAllowedPackage(packageName))) {
            throw new IllegalStateException("此应用暂时不可用");
        }
        Context context = checker.appContext;
        Intrinsics.checkNotNullExpressionValue(context, "access$getContext$p(...)");
        // The app context held by checker backs the PackageQuery that looks up the launch intent.
        return new PackageQuery(context).getLaunchIntent(packageName);
    }
}
