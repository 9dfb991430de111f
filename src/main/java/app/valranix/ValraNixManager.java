/*
 * Runs a child mode built on device-owner policy: it works out which installed apps may be
 * managed, applies lock-task features, allowed and suspended packages, user restrictions and a
 * home launcher, and undoes them on exit. enableValraNix saves a session in the ChildSessionStore
 * before touching any policy, then calls releaseDebugRestriction and applyPolicy, and on failure
 * hands over to disableValraNix. disableValraNix clears the session's requested flag first and
 * then restores step by step. Lock-task, suspension, restriction and launcher changes are each
 * followed by polling for system confirmation, running the Function0 in helper between up to ten
 * checks. The same type also fills a codepoint table from emoji metadata and drives a short
 * answer-feedback animation whose cleanups wait in the fields until cancelPending runs them.
 */
package app.valranix;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.lifecycle.o0_2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.lorrevel.ui2.ChildSessionStore;
import app.lorrevel.ui2.GateTask;
import app.lorrevel.ui2.TranslationAction;
import app.lorrevel.ui2.ChildApp;
import app.lorrevel.ui2.WaveAnimatorListener;
import app.lorrevel.ui2.PackageQuery;
import app.lorrevel.ui2.ManagedApplication;
import app.lorrevel.ui2.DataLoader;
import app.lorrevel.ui2.ActionTask;
import app.lorrevel.ui2.LaunchCheckStore;
import app.lorrevel.ui2.SyncStep;
import app.lorrevel.ui2.AppManagementSelection;
import app.lorrevel.ui2.IconAnimationView;
import app.lorrevel.ui2.KioskRestoreStep;
import app.lorrevel.ui2.DeviceLimitTask;
import app.lorrevel.ui2.ChangeCheck;
import app.lorrevel.ui2.ChildPlan;
import app.lorrevel.ui2.ChildPolicyBackup;
import app.lorrevel.ui2.SortComparator2;
import app.lorrevel.ui2.DevicePolicyHelper;
import app.lorrevel.ui2.ControlResult;
import app.lorrevel.ui2.CelebrationEffect;
import app.lorrevel.ui2.LorreVel;
import app.lorrevel.ui2.SoundEffects;
import app.lorrevel.ui2.ChildSession;
import app.lorrevel.ui2.GateHelpers;
import app.lorrevel.ui2.AnswerResult;
import monitor.DispatchTask;
import app.valranix.v_2;
import app.valranix.z_2;
import kotlin.jvm.internal.Intrinsics;

/**
 * Each field is reused for a different role depending on how the instance was built, and every
 * method casts the fields to the types it expects. An instance therefore only works with the
 * methods that match how its fields were filled: a Context and PackageManager for app listing, a
 * DevicePolicyHelper and ChildSessionStore for the policy methods, or pending animation cleanups for
 * startHostAnimation and cancelPending.
 */
public final class ValraNixManager {
    /**
     * A Context when built for app listing, a DevicePolicyHelper for the policy methods, the
     * MetadataList in the emoji constructor, and the running ValueAnimator after
     * startHostAnimation.
     */
    public Object owner;
    /**
     * The PackageManager for app listing, the ChildSessionStore for policy methods, the codepoint
     * char array in the emoji constructor, or the task that removes the feedback view after
     * startHostAnimation.
     */
    public Object store;
    /**
     * The own package name for app listing, the wait Function0 run between policy polls, the v_2
     * root in the emoji constructor, or the task that removes the posted finish callback.
     */
    public Object helper;
    /**
     * The input-method package for app listing and applyPolicy, the Typeface in the emoji
     * constructor, or the TranslationAction that puts the host's first child back after
     * startHostAnimation.
     */
    public Object pendingState;

    /**
     * Reads the secure setting default_input_method once at construction. When it is unset,
     * pendingState stays null and listAllowedApps adds no input-method package.
     */
    public ValraNixManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.owner = context;
        this.store = context.getApplicationContext().getPackageManager();
        this.helper = context.getPackageName();
        String defaultInputMethod = Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(), "default_input_method");
        this.pendingState = defaultInputMethod != null ? y1.i_2.A0(defaultInputMethod, '/') : null;
    }

    /**
     * Fills store with two chars per metadata entry, starting at index * 2. A supplementary
     * codepoint such as 0x1F600 takes both slots as a surrogate pair, while a BMP codepoint such
     * as 0x263A writes only the first slot and leaves the second at '\0'.
     */
    public ValraNixManager(Typeface typeface, androidx.emoji2.text.flatbuffer.MetadataList metadataList) {
        this.pendingState = typeface;
        this.owner = metadataList;
        this.helper = new v_2(1024);
        // Length of the entry vector stored at field 6 of the metadata list
        int entryCount = metadataList.listLength();
        store = new char[entryCount * 2];
        // Reads listLength again, giving the same count used to size store, so every index written
        // below stays inside the array.
        int loopCount = metadataList.listLength();
        for (int index = 0; index < loopCount; index++) {
            z_2 entry = new z_2(this, index);
            androidx.emoji2.text.flatbuffer.MetadataItem codepointItem = entry.b();
            Character.toChars(codepointItem.id(), (char[]) store, index * 2);
            androidx.emoji2.text.flatbuffer.MetadataItem lengthItem = entry.b();
            int codepointLength = lengthItem.codepointsLength();
            // An entry with a codepoint length of zero or less aborts the whole construction with
            // IllegalArgumentException. Later entries are never read.
            if (!(codepointLength > 0)) {
                throw new IllegalArgumentException("invalid metadata codepoint length");
            }
            v_2 root = (v_2) this.helper;
            androidx.emoji2.text.flatbuffer.MetadataItem rangeItem = entry.b();
            int rangeLength = rangeItem.codepointsLength();
            // The entry is handed to the root with 0 and its last codepoint index; for a length of
            // 3 that is the range 0 to 2.
            root.a(entry, 0, rangeLength - 1);
        }
    }

    /**
     * Runs one rollback step and turns any Exception into the text "stepName：message" in errors,
     * so the following steps still run. A null message is replaced by the simple class name: an
     * IllegalStateException without a message under "恢复应用" becomes "恢复应用：IllegalStateException".
     * Errors are not Exceptions and pass through.
     */
    public static final void runStep(ArrayList errors, String stepName, kotlin.jvm.functions.Function0 step) {
        try {
            step.invoke();
        } catch (Exception error) {
            String message = error.getMessage();
            errors.add(stepName + "：" + (message == null ? error.getClass().getSimpleName() : message));
        }
    }

    /**
     * Collects the package names that PackageQuery reports as launcher apps and passes them on. As
     * a result, listAllowedApps lists a system app only when it has a launcher entry.
     */
    public List getLaunchableApps() {
        Iterable launcherApps = new PackageQuery((Context) owner).getLauncherApps();
        ArrayList packageNames = new ArrayList<>(d1.l_2.Z(launcherApps));
        for (ChildApp launcherApp : (Iterable<ChildApp>) launcherApps) {
            packageNames.add(launcherApp.pkg);
        }
        return listAllowedApps(d1.k_2.E0(packageNames));
    }

    /**
     * Builds a set of exempt packages and returns the installed apps outside it. The set holds
     * this app, core system UI, settings, permission and installer packages, the current input
     * method, every handler of the home, dial and settings intents, and PackageQuery's protected
     * and dialer packages. Each remaining app becomes a ManagedApplication labelled by its loaded
     * label. The list is deduplicated by package name and sorted with SortComparator2(0).
     */
    public List listAllowedApps(Set launcherPackages) {
        PackageManager packageManager = (PackageManager) this.store;
        String[] initList = {
                (String) helper,
                "android",
                "com.android.systemui",
                "com.android.settings",
                "com.android.permissioncontroller",
                "com.google.android.permissioncontroller",
                "com.android.packageinstaller",
                "com.google.android.packageinstaller",
                "com.coloros.safecenter",
                "com.oplus.safecenter"
        };
        LinkedHashSet allowed = new LinkedHashSet<>(d1.y.b0(10));
        // The bound 10 has to match initList's length; a name added to the array without raising
        // the bound would be silently skipped.
        for (int i = 0; i < 10; i++) {
            allowed.add(initList[i]);
        }
        String inputMethodPackage = (String) pendingState;
        if (inputMethodPackage != null) {
            allowed.add(inputMethodPackage);
        }
        // Each of these intents contributes every activity that resolves for it, so whichever home
        // screen, dialer or settings app the device uses is exempt, not just one named package.
        for (Object intent : d1.j_2.Z(new Intent[]{
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                new Intent(Intent.ACTION_DIAL),
                new Intent(Settings.ACTION_SETTINGS)
        })) {
            Iterable resolved = packageManager.queryIntentActivities((Intent) intent, 65536);
            for (ResolveInfo resolveInfo : (Iterable<ResolveInfo>) resolved) {
                allowed.add(resolveInfo.activityInfo.packageName);
            }
        }
        Context context = (Context) this.owner;
        PackageQuery query = new PackageQuery(context);
        d1.p_2.b0(query.getProtectedPackages(), allowed);
        String defaultDialer = query.getDefaultDialerPackage();
        TelecomManager telecomManager;
        String systemDialerPackage;
        // getSystemDialerPackage exists only from API 29, so older devices, or devices without a
        // TelecomManager, pass null for this slot.
        if (Build.VERSION.SDK_INT >= 29
                && (telecomManager = context.getSystemService(TelecomManager.class)) != null) {
            systemDialerPackage = telecomManager.getSystemDialerPackage();
        } else {
            systemDialerPackage = null;
        }
        d1.p_2.b0(d1.b0_2.e0(new String[]{defaultDialer, systemDialerPackage, query.findDialerFallback()}),
                allowed);
        Iterable apps = packageManager.getInstalledApplications(512);
        ArrayList result = new ArrayList<>();
        // An app is kept only when it is not exempt, its uid is at least
        // Process.FIRST_APPLICATION_UID (10000), it is not persistent, and it is either non-system
        // or in launcherPackages. A uid-1000 system service is dropped, and so is a system app
        // with no launcher entry. A user app with uid 10123 outside the exempt set is kept.
        for (ApplicationInfo appInfo : (Iterable<ApplicationInfo>) apps) {
            boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            ManagedApplication app = null;
            if (!allowed.contains(appInfo.packageName)
                    && appInfo.uid >= Process.FIRST_APPLICATION_UID
                    && (appInfo.flags & ApplicationInfo.FLAG_PERSISTENT) == 0
                    && (!isSystem || launcherPackages.contains(appInfo.packageName))) {
                String packageName = appInfo.packageName;
                Intrinsics.checkNotNullExpressionValue(packageName, "packageName");
                Object label;
                try {
                    label = appInfo.loadLabel(packageManager).toString();
                } catch (Throwable e) {
                    label = a.a_2.k(e);
                }
                String fallbackLabel = appInfo.packageName;
                // A label that comes back as a kotlin.Result.Failure is replaced by the package
                // name, so an app whose label cannot load is still listed.
                if (label instanceof kotlin.Result.Failure) {
                    label = fallbackLabel;
                }
                Intrinsics.checkNotNullExpressionValue(label, "getOrDefault(...)");
                app = new ManagedApplication(packageName, (String) label, isSystem, null, appInfo.enabled);
            }
            if (app != null) {
                result.add(app);
            }
        }
        // Keeps the first ManagedApplication seen for each package name and drops later ones with
        // the same name.
        HashSet<String> seen = new HashSet<>();
        ArrayList<ManagedApplication> unique = new ArrayList<>();
        Iterator iterator = result.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (seen.add(((ManagedApplication) next).packageName)) {
                unique.add((ManagedApplication) next);
            }
        }
        return d1.k_2.v0(unique, new SortComparator2(0));
    }

    /**
     * Brings the device in line with a ChildPlan while a session exists. It returns quietly when
     * there is no session and throws unless the session is requested and this app is device owner.
     * It sets the lock-task packages, then unsuspends packages this app suspended earlier that the
     * plan no longer names, then suspends new targets. Finally it polls until the system reports
     * the intended allowed set. It is synchronized with the other policy methods, so session reads
     * and writes do not interleave.
     */
    public synchronized void applyPolicy(ChildPlan plan) throws PackageManager.NameNotFoundException, IOException, JSONException {
        ChildSessionStore repository = (ChildSessionStore) this.store;
        ChildSession session = repository.getSession();
        if (session == null) {
            return;
        }
        DevicePolicyHelper policy = (DevicePolicyHelper) this.owner;
        if (!session.requested || !policy.isDeviceOwner()) {
            throw new IllegalStateException("设备管理身份或儿童模式状态异常");
        }
        // allowed is derived from plan.allowed and this app's own package. The closing loop waits
        // until the system reports exactly this set.
        Set allowed = d1.b0_2.c0(plan.allowed, policy.packageName);
        // Writes the lock-task packages only when they differ, so a repeated call with an
        // unchanged plan makes no policy change here.
        if (!policy.getLockTaskPackages().equals(allowed)) {
            policy.setLockTaskPackages(allowed);
        }
        Iterable suspended = plan.suspended;
        ArrayList filtered = new ArrayList<>();
        // Packages in plan.suspended that are not installed are dropped first. They are then never
        // recorded as owned or reported as failing to suspend.
        for (Object obj : suspended) {
            if (policy.isPackageInstalled((String) obj)) {
                filtered.add(obj);
            }
        }
        Set installedPackages = d1.k_2.E0(filtered);
        // Packages this app suspended earlier that are no longer meant to be suspended
        Set toRestoreApps = d1.b0_2.a0(session.ownedSuspensions, installedPackages);
        if (!toRestoreApps.isEmpty()) {
            // suspendPackages with false returns the packages it could not unsuspend. Any such
            // package aborts the call before the session is changed, so the whole toRestoreApps
            // set stays owned.
            Set failed = policy.suspendPackages(toRestoreApps, false);
            if (!failed.isEmpty()) {
                throw new IllegalStateException(
                        "恢复应用失败：" + d1.k_2.o0(failed, null, null, 63));
            }
            // Only after the system confirms the unsuspension are these packages dropped from
            // ownedSuspensions, so a failed restore keeps them recorded for the next attempt or
            // for disableValraNix.
            if (!retryUntilTrue(new GateTask(8, toRestoreApps, this))) {
                throw new IllegalStateException("系统未确认应用恢复");
            }
            session = ChildSession.copy(session,
                    d1.b0_2.a0(session.ownedSuspensions, toRestoreApps), null, 251);
            repository.setSession(session);
        }
        // The input method is only exempted when it exists, systemGestures is off, it is not
        // already in allowed, and isSettingsBlockedOnOppo is true for it. In every other case null
        // is passed for exclusion.
        String inputMethodPackage = (String) this.pendingState;
        // The current input method is left running when it could otherwise be suspended
        Iterable suspendCandidates = d1.b0_2.a0(installedPackages, d1.b0_2.d0(
                inputMethodPackage == null || session.systemGestures || allowed.contains(inputMethodPackage)
                        || !policy.isSettingsBlockedOnOppo(inputMethodPackage) ? null : inputMethodPackage));
        ArrayList filteredCandidates = new ArrayList<>();
        for (Object obj : suspendCandidates) {
            String candidate = (String) obj;
            // Skips candidates that are already owned or already suspended, so only new claims are
            // written to the session below.
            if (!session.ownedSuspensions.contains(candidate) && !policy.isPackageSuspended(candidate)) {
                filteredCandidates.add(obj);
            }
        }
        // These candidates are written into ownedSuspensions before suspendPackages runs. If
        // suspending fails partway or the process dies, the session already lists them and
        // disableValraNix can still unsuspend them. Packages that are already suspended are left
        // out so that suspensions owned by something else are never claimed.
        Collection monitoredApps = d1.k_2.E0(filteredCandidates);
        if (!monitoredApps.isEmpty()) {
            session = ChildSession.copy(session, d1.b0_2.b0(session.ownedSuspensions, monitoredApps), null, 251);
            repository.setSession(session);
        }
        ArrayList notSuspended = new ArrayList<>();
        // Unlike filteredCandidates, this list includes owned packages that have become
        // unsuspended since, so they are suspended again.
        for (Object obj : suspendCandidates) {
            if (!policy.isPackageSuspended((String) obj)) {
                notSuspended.add(obj);
            }
        }
        Set toSuspend = d1.k_2.E0(notSuspended);
        if (!toSuspend.isEmpty()) {
            // The returned packages are those that could not be suspended; ones that are no longer
            // installed are not counted as failures.
            Iterable remaining = policy.suspendPackages(toSuspend, true);
            ArrayList remainingInstalled = new ArrayList<>();
            for (Object obj : remaining) {
                if (policy.isPackageInstalled((String) obj)) {
                    remainingInstalled.add(obj);
                }
            }
            // The single unsuspendable package that can stand in as input method, if exactly one exists
            String extraNeedsSuspension = null;
            boolean found = false;
            int count = remainingInstalled.size();
            // Looks for exactly one qualifying package: not exempt, not suspended, and reported by
            // isSettingsBlockedOnOppo. With remaining [a] where a qualifies, a is recorded. With
            // [a, b] where both qualify, the second match resets the choice to null, so both are
            // reported below.
            for (int i = 0; i < count; i++) {
                String candidate = (String) remainingInstalled.get(i);
                if (session.systemGestures || allowed.contains(candidate)
                        || policy.isPackageSuspended(candidate) || !policy.isSettingsBlockedOnOppo(candidate)) {
                    continue;
                }
                if (found) {
                    extraNeedsSuspension = null;
                    break;
                }
                extraNeedsSuspension = candidate;
                found = true;
            }
            if (extraNeedsSuspension != null) {
                repository.setSession(ChildSession.copy(
                        session, d1.b0_2.Z(session.ownedSuspensions, extraNeedsSuspension), null, 251));
                // Replaces pendingState, so later applyPolicy calls test this package in the
                // input-method exemption above.
                this.pendingState = extraNeedsSuspension;
            }
            // Every failed package except the chosen one is reported by name, and the session
            // keeps any owned entries written earlier for rollback.
            List x = d1.k_2.r0(remainingInstalled, d1.b0_2.d0(extraNeedsSuspension));
            if (!x.isEmpty()) {
                throw new IllegalStateException(
                        "部分应用无法暂停：" + d1.k_2.o0(x, null, null, 63));
            }
            // Waits for the system to confirm the suspensions of toSuspend together with the
            // chosen package; after ten checks without confirmation it throws.
            if (!retryUntilTrue(new GateTask(21, d1.b0_2.b0(toSuspend, d1.b0_2.d0(extraNeedsSuspension)), this))) {
                throw new IllegalStateException("系统尚未确认应用暂停");
            }
        }
        // Polls the lock-task packages up to ten times with nine waits in between. A mismatch
        // after the last check throws even though the suspensions above succeeded.
        for (int attempt = 0; attempt < 10; attempt++) {
            if (policy.getLockTaskPackages().equals(allowed)) {
                return;
            }
            if (attempt < 9) {
                ((kotlin.jvm.functions.Function0) this.helper).invoke();
            }
        }
        throw new IllegalStateException("系统允许列表未生效");
    }

    /**
     * Undoes an answer animation in a fixed order, and is safe to call repeatedly because each
     * field is nulled after use. The posted finish callback is removed first. Listeners are
     * removed before cancel, because ValueAnimator.cancel calls onAnimationEnd, which would
     * otherwise run finish. Then the feedback view is removed and the host child's translation is
     * restored.
     */
    public void cancelPending() {
        kotlin.jvm.functions.Function0 runnable = (kotlin.jvm.functions.Function0) this.helper;
        if (runnable != null) {
            runnable.invoke();
        }
        this.helper = null;
        ValueAnimator animator = (ValueAnimator) this.owner;
        if (animator != null) {
            animator.removeAllListeners();
        }
        ValueAnimator animator2 = (ValueAnimator) this.owner;
        if (animator2 != null) {
            animator2.cancel();
        }
        this.owner = null;
        kotlin.jvm.functions.Function0 runnable2 = (kotlin.jvm.functions.Function0) this.store;
        if (runnable2 != null) {
            runnable2.invoke();
        }
        this.store = null;
        TranslationAction translationAction = (TranslationAction) this.pendingState;
        if (translationAction != null) {
            translationAction.invoke();
        }
        this.pendingState = null;
    }

    /**
     * Calls the predicate up to ten times and runs helper between attempts, nine waits at most
     * with none after the last check. A predicate that turns true on the third call returns true
     * after two waits. helper must hold a Function0 here, so this only works on policy instances.
     */
    public boolean retryUntilTrue(kotlin.jvm.functions.Function0 predicate) {
        for (int attempt = 0; attempt < 10; attempt++) {
            if ((Boolean) predicate.invoke()) {
                return true;
            }
            if (attempt < 9) {
                // helper waits between attempts
                ((kotlin.jvm.functions.Function0) this.helper).invoke();
            }
        }
        return false;
    }

    /**
     * Releases the debugging restriction when this session owns it, waits until the system drops
     * it, and then removes it from ownedRestrictions. Only after that, and only in full lock mode,
     * does it add the restrictions from buildRestrictionSet. It does nothing without a session or
     * when the session is not requested.
     */
    public synchronized void releaseDebugRestriction() throws IOException, JSONException {
        boolean fullLock;
        ChildSession session = ((ChildSessionStore) this.store).getSession();
        if (session == null) {
            return;
        }
        if (!session.requested) {
            return;
        }
        DevicePolicyHelper policy = (DevicePolicyHelper) this.owner;
        if (session.ownedRestrictions.contains(UserManager.DISALLOW_DEBUGGING_FEATURES)) {
            if (policy.getActiveRestrictions().contains(UserManager.DISALLOW_DEBUGGING_FEATURES)) {
                policy.setUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, false);
            }
            // Polls up to ten times; if the restriction is still active after the last check, the
            // call throws and the session keeps owning it.
            boolean localDebugRemoved = false;
            for (int attempt = 0; attempt < 10; attempt++) {
                if (!policy.getActiveRestrictions().contains(UserManager.DISALLOW_DEBUGGING_FEATURES)) {
                    localDebugRemoved = true;
                    break;
                }
                if (attempt < 9) {
                    ((kotlin.jvm.functions.Function0) this.helper).invoke();
                }
            }
            if (!localDebugRemoved) {
                throw new IllegalStateException("系统尚未解除自律宝之前的调试限制");
            }
            session = ChildSession.copy(session, null,
                    d1.b0_2.Z(session.ownedRestrictions,
                            UserManager.DISALLOW_DEBUGGING_FEATURES), 127);
            ((ChildSessionStore) this.store).setSession(session);
        }
        // Full lock applies only when compatible, systemGestures and overview are all false. A
        // session with overview set skips every restriction below.
        if (!session.compatible && !session.systemGestures && !session.overview) {
            fullLock = true;
        } else {
            fullLock = false;
        }
        if (!fullLock) {
            return;
        }

        java.util.Set restrictions = policy.buildRestrictionSet();
        if (restrictions.isEmpty()) {
            return;
        }
        // localRestrictions is what gets recorded and set here, while the confirmation below
        // checks the whole restrictions set.
        Set localRestrictions = d1.b0_2.a0(restrictions, policy.getActiveRestrictions());
        if (!localRestrictions.isEmpty()) {
            // Restrictions are recorded in ownedRestrictions before they are set. An interrupted
            // run therefore still leaves them listed for disableValraNix to clear.
            LinkedHashSet merged = d1.b0_2.b0(session.ownedRestrictions, localRestrictions);
            // Saves the session only when merging actually added a name, avoiding a write when
            // every new restriction was already owned.
            if (!merged.equals(session.ownedRestrictions)) {
                ((ChildSessionStore) this.store).setSession(ChildSession.copy(
                        session, null, merged,
                        127));
            }
            for (String key : (Set<String>) localRestrictions) {
                policy.setUserRestriction(key, true);
            }
        }
        if (!retryUntilTrue(new GateTask(7, restrictions, this))) {
            throw new IllegalStateException("系统尚未确认儿童专用机限制");
        }
    }

    /**
     * Turns child mode on and always returns a ControlResult instead of throwing. It requires API
     * 28 and device-owner status, first restores any pending backup left by verifyExitProtection,
     * then either starts a new session or checks that the existing one matches the requested
     * modes. It then sets uninstall protection, debug and device restrictions, and either the
     * system-gesture mode or the lock-task features, kiosk package, launcher and plan. Any throw
     * in these steps triggers the rollback below.
     */
    public synchronized ControlResult enableValraNix(ChildPlan plan, boolean compatibleLauncher, boolean systemGestures, boolean overview) {
        Object controlResult;
        try {
            DevicePolicyHelper policy = (DevicePolicyHelper) this.owner;
            if (!policy.isApi28OrLater()) {
                throw new IllegalStateException("系统任务锁定需要 Android 9 或以上");
            }
            if (!policy.isDeviceOwner()) {
                throw new IllegalStateException("尚未激活设备所有者；请先按电脑激活说明完成设置");
            }
            restorePendingPolicy();
            // Overview mode is refused together with the compatible launcher or system gestures.
            if (overview && (compatibleLauncher || systemGestures)) {
                throw new IllegalStateException("儿童桌面与最近任务模式必须启用系统锁定");
            }
            ChildSessionStore repository = (ChildSessionStore) this.store;
            ChildSession priorSession = repository.getSession();
            // A new session requires lock task mode to be off. Unless compatibleLauncher is set,
            // it also refuses when the saved backup's home component belongs to this app, since
            // restoring that home on exit would not bring back the original launcher.
            if (priorSession == null) {
                if (policy.getLockTaskModeState() != 0) {
                    throw new IllegalStateException("手机已处于其他锁定/屏幕固定，请先退出");
                }
                ChildPolicyBackup backup = policy.getPolicySnapshot();
                if (!compatibleLauncher) {
                    String componentName = backup.home;
                    if (Intrinsics.areEqual(componentName != null ? y1.i_2.A0(componentName, '/') : null, policy.packageName)) {
                        throw new IllegalStateException("请先在系统设置选择原手机桌面，再启用儿童模式");
                    }
                }
                // The session is saved with requested set before any policy change. A crash after
                // this point leaves a record that disableValraNix can roll back. The backup is
                // taken before anything is modified.
                repository.setSession(new ChildSession(true, backup,
                        d1.u.a, compatibleLauncher, true,
                        systemGestures, overview,
                        d1.u.a));
            } else {
                // An existing session is reused only while requested is set and all three mode
                // flags match. A session left by an interrupted exit must be cleared through
                // disableValraNix first.
                if (!priorSession.requested) {
                    throw new IllegalStateException("上次退出尚未完成，请先恢复原设置");
                }
                if (priorSession.compatible != compatibleLauncher
                        || priorSession.systemGestures != systemGestures
                        || priorSession.overview != overview) {
                    throw new IllegalStateException("请先退出保护，再更改导航方式");
                }
            }
            policy.enableUninstallProtection();
            releaseDebugRestriction();
            // The system-gesture mode needs the compatible launcher and no active lock task. It
            // returns success without setting lock-task features, packages, launcher or plan.
            if (systemGestures) {
                if (!compatibleLauncher || policy.getLockTaskModeState() != 0) {
                    throw new IllegalStateException("系统手势需要先退出任务锁定");
                }
                controlResult = new ControlResult("系统手势管控已设置", true);
            } else {
                // expectedFeatures is the exact value the poll below waits for. On API 30 the base
                // is 64 | 0x35 = 0x75; the compatible launcher clears 0xc to give 0x71, and
                // overview sets it to give 0x7D. Below API 28 it stays 0 and setLockTaskFeatures
                // is not called.
                int sdk = Build.VERSION.SDK_INT;
                int expectedFeatures;
                if (sdk >= 28) {
                    expectedFeatures = (sdk >= 30 ? 64 : 0) | 0x35;
                } else {
                    expectedFeatures = 0;
                }
                if (compatibleLauncher) {
                    expectedFeatures &= ~0xc;
                } else if (overview) {
                    expectedFeatures |= 0xc;
                }
                if (sdk >= 28) {
                    policy.devicePolicyManager.setLockTaskFeatures(
                            policy.adminComponent, expectedFeatures);
                }
                boolean featuresSet = false;
                for (int i = 0; i < 10; i++) {
                    if (policy.getLockTaskFeatures() == expectedFeatures) {
                        featuresSet = true;
                        break;
                    }
                    if (i < 9) {
                        ((kotlin.jvm.functions.Function0) this.helper).invoke();
                    }
                }
                if (!featuresSet) {
                    throw new IllegalStateException("系统尚未确认导航限制");
                }
                // Sets the lock-task list to this app's own package before the launcher change;
                // applyPolicy later replaces it with the plan's allowed set.
                policy.setLockTaskPackages(a.a_2.O(policy.packageName));
                boolean kioskPackagesSet = false;
                for (int i = 0; i < 10; i++) {
                    if (policy.getLockTaskPackages().equals(a.a_2.O(policy.packageName))) {
                        kioskPackagesSet = true;
                        break;
                    }
                    if (i < 9) {
                        ((kotlin.jvm.functions.Function0) this.helper).invoke();
                    }
                }
                if (!kioskPackagesSet) {
                    throw new IllegalStateException("系统尚未确认儿童桌面启动权限");
                }
                // The home launcher is only set, and polled, when the compatible launcher is off;
                // disableValraNix restores the original home under the same condition.
                if (!compatibleLauncher) {
                    policy.setHomeLauncher(policy.launcherComponent);
                    boolean launcherSet = false;
                    for (int i = 0; i < 10; i++) {
                        if (Intrinsics.areEqual(policy.getHomeLauncher(), policy.launcherComponent)) {
                            launcherSet = true;
                            break;
                        }
                        if (i < 9) {
                            ((kotlin.jvm.functions.Function0) this.helper).invoke();
                        }
                    }
                    if (!launcherSet) {
                        throw new IllegalStateException("系统尚未确认默认儿童桌面");
                    }
                }
                applyPolicy(plan);
                // A final ChangeCheck over launcher, features and plan must pass within ten
                // checks, or the whole enable is rolled back.
                if (!retryUntilTrue(
                        new ChangeCheck(this, compatibleLauncher, expectedFeatures, plan))) {
                    throw new IllegalStateException("系统没有确认桌面或锁定策略，请退出儿童模式后重试");
                }
                controlResult = new ControlResult("系统策略已设置，正在进入儿童桌面；以实际锁定状态为准", true);
            }
        } catch (Throwable e) {
            controlResult = a.a_2.k(e);
        }
        // On any failure, including Errors caught above, everything set so far is rolled back
        // through disableValraNix. Its outcome is appended to the message so the user knows
        // whether the original settings came back.
        Throwable it = c1.e_2.a(controlResult);
        // it is non-null only when a step threw, in which case controlResult is replaced by a
        // failure result built from its message.
        if (it != null) {
            ControlResult result = disableValraNix(
                    new DataLoader(0), new DataLoader(0));
            String message = it.getMessage();
            if (message == null) {
                message = "启用失败";
            }
            controlResult = new ControlResult(
                    message
                            + (result.success ? "；已恢复原设置"
                            : "；恢复尚未完成，请使用家长入口重试：" + result.message),
                    false);
        }
        return (ControlResult) controlResult;
    }

    /**
     * Leaves child mode and returns a ControlResult instead of throwing. A non-empty openingAction
     * blocks the exit, and its text becomes the message. Without a session, only stopTimer runs.
     * Otherwise each restore step runs through runStep so one failure does not stop the rest. The
     * session is deleted only when every step succeeded, and kept when any failed so the exit can
     * be retried.
     */
    public synchronized ControlResult disableValraNix(kotlin.jvm.functions.Function0 stopTimer, kotlin.jvm.functions.Function0 stopLockTask) {
        Object controlResult;
        try {
            // Clears the package applyPolicy may have chosen, so it is not reused by a later
            // applyPolicy on this instance.
            this.pendingState = null;
            ChildSessionStore repository = (ChildSessionStore) this.store;
            if (((String) repository.openingAction).length() != 0) {
                String blocker = (String) repository.openingAction;
                throw new IllegalStateException(blocker);
            }
            // rollbackSession is a holder passed to the KioskRestoreSteps. The checks below read
            // compatible, backup and ownedRestrictions from whatever it holds when they run.
            kotlin.jvm.internal.Ref.ObjectRef rollbackSession = new kotlin.jvm.internal.Ref.ObjectRef();
            ChildSession storedSession = repository.getSession();
            if (storedSession == null) {
                stopTimer.invoke();
                controlResult = new ControlResult("已暂停管控", true);
            } else {
                rollbackSession.element = storedSession;
                // requested is cleared and saved first. An interrupted exit then leaves a session
                // that enableValraNix refuses to reuse until the restore is finished.
                if (storedSession.requested) {
                    ChildSession cleared = ChildSession.copy(storedSession, null, null, 254);
                    rollbackSession.element = cleared;
                    repository.setSession(cleared);
                }
                ArrayList errors = new ArrayList<>();
                runStep(errors, "停止计时", stopTimer);
                DevicePolicyHelper policy = (DevicePolicyHelper) this.owner;
                // Checked after the timer stops but before any policy restore. Losing device-owner
                // status throws with the session, and its record of owned changes, still stored.
                if (!policy.isDeviceOwner()) {
                    throw new IllegalStateException("管理身份不可用，仍保留恢复记录");
                }
                runStep(errors, "停止系统锁定", new GateTask(9, this, stopLockTask));
                runStep(errors, "恢复应用", new KioskRestoreStep(rollbackSession, this, 3));
                if (!((ChildSession) rollbackSession.element).compatible) {
                    runStep(errors, "恢复原桌面", new KioskRestoreStep(this, rollbackSession, 4));
                }
                runStep(errors, "恢复导航与允许列表", new KioskRestoreStep(this, rollbackSession, 5));
                // The snapshot restore is caught here instead of through runStep but reports in
                // the same "label：message" form.
                try {
                    policy.restorePolicySnapshot(((ChildSession) rollbackSession.element).backup);
                } catch (Exception error) {
                    String message = error.getMessage();
                    errors.add("恢复自身保护：".concat(message == null ? error.getClass().getSimpleName() : message));
                }
                // Each owned restriction gets its own step, so one that fails to clear is named
                // individually and does not stop the others.
                for (String key : (Set<String>) ((ChildSession) rollbackSession.element).ownedRestrictions) {
                    runStep(errors, "恢复设备限制 " + key, new DeviceLimitTask(this, key, 1));
                }
                // All collected step errors are joined with newlines into one exception, which
                // becomes the failure message and skips deleting the session.
                if (!errors.isEmpty()) {
                    throw new IllegalStateException(
                            d1.k_2.o0(errors, "\n", null, 62));
                }
                repository.setSession(null);
                controlResult = new ControlResult("已退出儿童模式并恢复原设置；题库、密码、额度和设备管理身份保留", true);
            }
        } catch (Throwable e) {
            controlResult = a.a_2.k(e);
        }
        Throwable it = c1.e_2.a(controlResult);
        String message;
        return (ControlResult) (it != null
                ? new ControlResult((message = it.getMessage()) == null
                ? "退出尚未完成，请重试" : message, false)
                : controlResult);
    }

    /**
     * Plays the answer sound, then replaces any running feedback with a new overlay animation. It
     * does nothing more when animators are disabled or the host is detached or not laid out. With
     * a non-Activity context the overlay joins a FrameLayout host as a full-size child; with an
     * Activity it becomes a panel window on the host's token. finish is run both from a post after
     * 640 ms and from the end of the 540 ms animation. Every cleanup is stored for cancelPending.
     */
    public void startHostAnimation(View host, CelebrationEffect effect, AnswerResult result, DataLoader onComplete) {
        Intrinsics.checkNotNullParameter(host, "host");
        if (result != null) {
            SoundEffects.instance.play(host.getContext(), result);
        }
        // Cancels earlier feedback before any early return, so a skipped animation still clears
        // the previous overlay.
        cancelPending();
        if (!ValueAnimator.areAnimatorsEnabled()) return;

        if (!host.isAttachedToWindow() || host.getWidth() <= 0 || host.getHeight() <= 0)
            return;

        float density = host.getResources().getDisplayMetrics().density;
        boolean usesActivityHost = host.getContext() instanceof Activity;
        IconAnimationView animationView = new IconAnimationView(host.getContext(), effect, density, usesActivityHost);
        animationView.setWillNotDraw(false);
        // Elevation lifts the in-layout overlay above the host's other children; the panel window
        // needs none.
        if (!usesActivityHost) animationView.setElevation(density * 24f);

        animationView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        boolean installed;
        if (!usesActivityHost) {
            FrameLayout frame = host instanceof FrameLayout ? (FrameLayout) host : null;
            // A non-Activity host that is not a FrameLayout gets no overlay and no animation.
            if (frame == null) return;

            ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);

            frame.addView(animationView, params);
            store = new GateTask(0, frame, animationView);
            installed = true;
        } else {
            WindowManager windowManager = (WindowManager) host.getContext().getSystemService(Context.WINDOW_SERVICE);
            final IBinder token = host.getWindowToken();
            if (windowManager != null && token != null) {
                // The panel is 14% of the host height down from the top, clamped to between 24 and
                // 96 dp. With a height of 1000 px at density 2 that is 140 px, inside 48 to 192.
                // With 2400 px at density 3 it is 720, clamped to 288.
                final int y = kotlin.ranges.RangesKt.coerceIn((int) (host.getHeight() * 0.14f), (int) (24 * density), (int) (96 * density));
                final int width = -1;
                final int height = (int) (120 * density);

                // Not focusable and not touchable, so key and touch input keep going to the
                // activity underneath the panel.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        , PixelFormat.TRANSLUCENT);

                params.token = token;
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.y = y;
                params.windowAnimations = 0;
                params.setTitle("自律宝答题反馈");

                Object outcome;
                try {
                    windowManager.addView(animationView, params);
                    outcome = kotlin.Unit.INSTANCE;
                }
                catch (Throwable e) { outcome = a.a_2.k(e); }

                // A failed addView is only logged. installed then becomes false and the method
                // returns without posting or animating.
                Throwable error = c1.e_2.a(outcome);
                if (error != null) {
                    o0_2 logger = i2.a_2.a;
                    logger.getClass();
                    o0_2.n(new Object[0]);
                }

                installed = !(outcome instanceof kotlin.Result.Failure);
                if (!(outcome instanceof kotlin.Result.Failure)) {
                    store = new GateTask(this, windowManager, animationView, 1);
                }
            } else installed = false;
        }

        if (!installed) return;

        DispatchTask finish = new DispatchTask(this, onComplete);
        // postDelayed returns false when the runnable could not be queued, and then helper gets no
        // removal task.
        boolean posted = host.postDelayed(finish, 640L);
        if (posted) {
            helper = new GateTask(2, host, finish);
        }

        FrameLayout group = host instanceof FrameLayout ? (FrameLayout) host : null;
        View foreground = (group == null) ? null : group.getChildAt(0);

        // Only the soft-cross effect moves the host's first child
        if (foreground != null && effect != CelebrationEffect.SOFT_CROSS) {
            foreground = null;
        }

        // The child's current translationX is captured before animating, so TranslationAction
        // restores that value and not zero.
        float backgroundTranslationX = foreground != null ? foreground.getTranslationX() : 0f;

        if (foreground != null)
            pendingState = new TranslationAction(foreground, backgroundTranslationX);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

        animator.setDuration(540L);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new WaveAnimatorListener(animationView, foreground, backgroundTranslationX, density));
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                finish.run();
            }
        });
        animator.start();
        // The animator is stored last; cancelPending reads it here to stop a run still in
        // progress.
        this.owner = animator;
    }

    /**
     * Applies only when the store is in free-all-apps mode. It takes the launchable apps whose
     * reason is null and marks the union of the current and resolved selection as pending in
     * LaunchCheckStore. It then updates the store state when resolving changes the selection or
     * its monitored set differs from the store's packages. An empty package list returns before
     * the store is touched.
     */
    public void cleanUpInstalledApps(LorreVel store, long nowMillis) {
        Intrinsics.checkNotNullParameter(store, "store");
        if (!store.isFreeAllApps()) {
            return;
        }
        Iterable apps = getLaunchableApps();
        ArrayList unflagged = new ArrayList<>();
        for (Object element : apps) {
            if (((ManagedApplication) element).reason == null) {
                unflagged.add(element);
            }
        }
        ArrayList packageNames = new ArrayList<>(d1.l_2.Z(unflagged));
        int size = unflagged.size();
        for (int i = 0; i < size; i++) {
            packageNames.add(((ManagedApplication) unflagged.get(i)).packageName);
        }
        Set packageSnapshot = d1.k_2.E0(packageNames);
        if (packageSnapshot.isEmpty()) {
            return;
        }
        // The inner block locks the same store again, which Java monitors allow; the selection is
        // read anew after LaunchCheckStore is updated.
        synchronized (store) {
            AppManagementSelection selection = store.currentSelection();
            Set monitored =
                    GateHelpers.unionAppSets(selection, selection.resolve(packageSnapshot));
            new LaunchCheckStore((Context) this.owner).addPending(monitored);
            synchronized (store) {
                AppManagementSelection current = store.currentSelection();
                AppManagementSelection next = current.resolve(packageSnapshot);
                // The SyncStep update runs only on a real difference, so repeated calls with the
                // same installed apps leave the state alone.
                if (!current.equals(next) || !Intrinsics.areEqual(next.monitored,
                        store.getPackages())) {
                    store.updateState(new SyncStep(current, next, store, nowMillis));
                }
            }
        }
    }

    /**
     * Applies and clears a backup left by verifyExitProtection. The pending JSON is parsed under
     * the repository's lock. When this app is not device owner the backup is cleared without being
     * applied. If restorePolicySnapshot throws, the clear is skipped and the backup is kept for
     * the next call.
     */
    public synchronized void restorePendingPolicy() throws IOException, JSONException {
        ChildSessionStore repository = (ChildSessionStore) this.store;
        ChildPolicyBackup backup;
        synchronized (repository) {
            backup = ChildSessionStore.parsePolicyBackup((JSONObject) repository.pendingBackup);
        }
        if (backup == null) {
            return;
        }
        DevicePolicyHelper policy = (DevicePolicyHelper) this.owner;
        if (policy.isDeviceOwner()) {
            policy.restorePolicySnapshot(backup);
        }
        ((ChildSessionStore) this.store).savePendingBackup(null);
    }

    /**
     * Tests uninstall protection while child mode is off. It requires device-owner status, no
     * active lock task and no session. The current policy is saved as a pending backup before
     * enableUninstallProtection, and finally restores it whether or not that call threw. An
     * interruption leaves the backup for the restorePendingPolicy at the start of enableValraNix.
     * Self-protection is marked verified only when nothing threw.
     */
    public synchronized void verifyExitProtection() throws IOException, JSONException {
        DevicePolicyHelper policy = (DevicePolicyHelper) this.owner;
        if (!policy.isDeviceOwner() || policy.getLockTaskModeState() != 0
                || ((ChildSessionStore) this.store).getSession() != null) {
            throw new IllegalStateException("请在管控关闭时验证防退出／强停");
        }
        restorePendingPolicy();
        ((ChildSessionStore) this.store).savePendingBackup(policy.getPolicySnapshot());
        try {
            policy.enableUninstallProtection();
        } finally {
            restorePendingPolicy();
        }
        ((ChildSessionStore) this.store).setSelfProtectionVerified(true);
    }

    /**
     * Leaves every field null; cancelPending accepts that state, and it is the state cancelPending
     * itself leaves behind.
     */
    public ValraNixManager() {}
}
