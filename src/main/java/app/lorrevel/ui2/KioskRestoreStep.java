/*
 * Restores a child session's device-policy state from its backup, one aspect per step value.
 * rollback.element holds the ChildSession whose backup and ownedSuspensions every step reads, and
 * host.owner is the DevicePolicyHelper that reads and writes policy. Each action step pairs with
 * one check step: 3 with 0 for suspended packages, 4 with 1 for the home launcher, and 5 or higher
 * with 2 for lock task features and packages. The action hands that check to host.retryUntilTrue
 * and throws IllegalStateException if the check never holds. The two constructors differ only in
 * argument order.
 */
package app.lorrevel.ui2;

import android.os.Build;

import java.util.ArrayList;
import java.util.Set;

// Steps 0-2 check whether a restore has taken effect; steps 3-5 perform a restore and wait for that check.
public final class KioskRestoreStep implements kotlin.jvm.functions.Function0 {

    public KioskRestoreStep(app.valranix.ValraNixManager host, kotlin.jvm.internal.Ref.ObjectRef rollback, int step) {
        this.step = step;
        this.host = host;
        this.rollback = rollback;
    }

    public KioskRestoreStep(kotlin.jvm.internal.Ref.ObjectRef rollback, app.valranix.ValraNixManager host, int step) {
        this.step = step;
        this.rollback = rollback;
        this.host = host;
    }

    public final int step;

    public final app.valranix.ValraNixManager host;
    public final kotlin.jvm.internal.Ref.ObjectRef rollback;

    @Override
    public final Object invoke() {
        switch (step) {
            case 0 -> {
                Set packages = ((ChildSession) rollback.element).ownedSuspensions;
                DevicePolicyHelper helper = (DevicePolicyHelper) host.owner;
                // With no owned suspensions there is nothing to confirm, so the check passes at
                // once.
                if (packages.isEmpty()) return true;
                for (Object packageName : packages) {
                    if (helper.isPackageSuspended((String) packageName)) return false;
                }
                return true;
            }
            case 1 -> {
                DevicePolicyHelper helper = (DevicePolicyHelper) host.owner;
                boolean restored;
                // The check fails whenever the current home launcher equals
                // helper.launcherComponent; otherwise a null backup home counts as restored.
                if (!kotlin.jvm.internal.Intrinsics.areEqual(helper.getHomeLauncher(), helper.launcherComponent)) {
                    ChildPolicyBackup backup = ((ChildSession) rollback.element).backup;
                    restored = backup.home == null || kotlin.jvm.internal.Intrinsics.areEqual(helper.getHomeLauncher(), backup.home);
                } else restored = false;
                return restored;
            }
            case 2 -> {
                DevicePolicyHelper helper = (DevicePolicyHelper) host.owner;
                if (helper.getLockTaskFeatures() == ((ChildSession) rollback.element).backup.features) {
                    return helper.getLockTaskPackages().equals(((ChildSession) rollback.element).backup.packages);
                }
                return false;
            }
            case 3 -> {
                Iterable packages = ((ChildSession) rollback.element).ownedSuspensions;
                app.valranix.ValraNixManager host = this.host;
                DevicePolicyHelper helper = (DevicePolicyHelper) host.owner;
                ArrayList stillSuspended = new ArrayList();
                for (Object packageName : packages) {
                    if (helper.isPackageSuspended((String) packageName)) {
                        stillSuspended.add(packageName);
                    }
                }
                Set currentPackages = kotlin.collections.CollectionsKt.toSet(stillSuspended);
                // Only packages that are still suspended are passed to suspendPackages(...,
                // false), and its returned set is treated as failures: a non-empty result throws
                // before the wait check runs. With nothing suspended, the call is skipped.
                if (!(currentPackages.isEmpty() ? kotlin.collections.SetsKt.emptySet() : helper.suspendPackages(currentPackages, false)).isEmpty() || !host.retryUntilTrue(new app.lorrevel.ui2.KioskRestoreStep(rollback, host, 0))) throw new IllegalStateException("\u90e8\u5206\u5e94\u7528\u672a\u6062\u590d");
                return kotlin.Unit.INSTANCE;
            }
            case 4 -> {
                app.valranix.ValraNixManager host = this.host;
                DevicePolicyHelper helper = (DevicePolicyHelper) host.owner;
                // backup.home may be null; check step 1 then accepts any launcher other than
                // launcherComponent.
                helper.setHomeLauncher(((ChildSession) rollback.element).backup.home);
                if (!host.retryUntilTrue(new app.lorrevel.ui2.KioskRestoreStep(host, rollback, 1))) throw new IllegalStateException("\u539f\u684c\u9762\u5c1a\u672a\u6062\u590d");
                return kotlin.Unit.INSTANCE;
            }
            default -> {
                app.valranix.ValraNixManager host = this.host;
                DevicePolicyHelper helper = (DevicePolicyHelper) host.owner;
                int features = ((ChildSession) rollback.element).backup.features;
                // setLockTaskFeatures exists only from API 28; below that, the loop only reads the
                // features back and succeeds only if they already match the backup.
                if (Build.VERSION.SDK_INT >= 28) {
                    helper.devicePolicyManager.setLockTaskFeatures(helper.adminComponent, features);
                }
                // Up to 10 reads. host.helper is invoked between failed reads but not after the
                // last one, and lock task packages are written only once the features read back as
                // the backup value.
                for (int attempt = 0; attempt < 10; attempt++) {
                    if (helper.getLockTaskFeatures() != ((ChildSession) rollback.element).backup.features) {
                        if (attempt < 10 - 1) {
                            ((kotlin.jvm.functions.Function0) host.helper).invoke();
                        }
                        continue;
                    }
                    helper.setLockTaskPackages(((ChildSession) rollback.element).backup.packages);
                    if (!host.retryUntilTrue(new app.lorrevel.ui2.KioskRestoreStep(host, rollback, 2))) throw new IllegalStateException("\u5bfc\u822a\u6216\u5141\u8bb8\u5217\u8868\u6062\u590d\u672a\u786e\u8ba4");
                    return kotlin.Unit.INSTANCE;
                }
                throw new IllegalStateException("\u5bfc\u822a\u6062\u590d\u672a\u786e\u8ba4");
            }
        }
    }
}
