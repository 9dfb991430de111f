/*
 * Reads the current lock task state from the device policy owner and returns a Boolean saying
 * whether it matches the plan. Each call queries the owner again, so it can be polled after
 * changes are applied.
 */
package app.lorrevel.ui2;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

// 校验锁定任务状态：默认桌面（可忽略）、锁定任务特性与允许包集合是否都与预期一致。
public final class ChangeCheck implements Function0 {
    public final app.valranix.ValraNixManager manager;
    public final boolean ignoreLauncher;
    public final int expectedFeatures;
    public final ChildPlan plan;

    public ChangeCheck(app.valranix.ValraNixManager manager, boolean ignoreLauncher, int expectedFeatures, ChildPlan plan) {
        this.manager = manager;
        this.ignoreLauncher = ignoreLauncher;
        this.expectedFeatures = expectedFeatures;
        this.plan = plan;
    }

    @Override
    public final Object invoke() {
        app.valranix.ValraNixManager manager = this.manager;
        String launcher = ((DevicePolicyHelper) manager.owner).getHomeLauncher();
        DevicePolicyHelper owner = (DevicePolicyHelper) manager.owner;
        int features = owner.getLockTaskFeatures();
        Set packages = owner.getLockTaskPackages();
        List packageList = d1.k_2.u0(packages);
        LinkedHashSet allowed = plan.allowed;
        String packageName = owner.packageName;
        List expectedList = d1.k_2.u0(d1.b0_2.c0(allowed, packageName));
        packageList.toString();
        expectedList.toString();
        // The launcher match is skipped when ignoreLauncher is set. The packages are compared with
        // Set.equals, so their order does not matter, but one extra or missing package fails the
        // check.
        return (ignoreLauncher || Intrinsics.areEqual(launcher, owner.launcherComponent))
                && features == expectedFeatures && packages.equals(d1.b0_2.c0(allowed, packageName));
    }
}
