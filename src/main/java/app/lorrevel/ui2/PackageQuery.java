/*
 * Answers package-level questions about the device through PackageManager and TelecomManager. It
 * finds which apps have launcher entries and which packages act as home screens, settings, dialers
 * or call helpers, and works out which home packages to block. Many methods resolve intents
 * through queryLauncherActivities or queryHomeActivities, turn each ResolveInfo into a package
 * name and combine the resulting sets. getProtectedPackages and getBlockedPackages also filter
 * through PackageUids.retainWithUid against the uid map held in uidCache. Every result except that
 * map is recomputed on each call.
 */
package app.lorrevel.ui2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telecom.TelecomManager;

import kotlin.Lazy;
import d1.ActionCallable;
import d1.ArrayUtils;
import collections.CollectionOps;
import d1.CollectionUtils;
import kotlin.collections.SetsKt;
import d1.SetUtils;
import collections.SizeHints;
import kotlin.jvm.internal.Intrinsics;
import app.valranix.ValraNixManager;
import text.StringUtils;
import util.CoroutineUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PackageQuery {
    public final Context context;
    public final PackageManager packageManager;
    /**
     * Kotlin Lazy, filled by ActionCallable on first getValue and then reused. Later calls see the
     * map as it was when first built.
     */
    public final Lazy uidCache;

    public PackageQuery(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.uidCache = kotlin.LazyKt.lazy(new ActionCallable(5, this));
    }

    // Bit 1 of mask ignores pkg and queries every package; bit 2 leaves out disabled components.
    public static ArrayList queryLauncherActivities(PackageQuery query, String pkg, int mask) {
        // Callers pass 3 (all packages, enabled only) and 1 (all packages, disabled included) from
        // getLauncherApps, 1 from getBlockedPackages, and 2 (one package, enabled only) from
        // getLaunchIntent.
        String targetPackage = (mask & 1) != 0 ? null : pkg;
        // 0x8000 is MATCH_DISABLED_UNTIL_USED_COMPONENTS and is always set. 512 is
        // MATCH_DISABLED_COMPONENTS and is added unless bit 2 is set.
        int flags = 0x8000 | ((mask & 2) != 0 ? 0 : 512);
        PackageManager packageManager = query.packageManager;
        Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER")
                .setPackage(targetPackage);
        Iterable queryIntentActivities = packageManager.queryIntentActivities(intent, flags);
        ArrayList arrayList = new ArrayList();
        for (Object next : queryIntentActivities) {
            // Non-exported activities are dropped because other apps cannot start them.
            if (((ResolveInfo) next).activityInfo.exported) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    public final Set getBlockedPackages(String firstComponent, String secondComponent) {
        // Disabled home components are included, so a disabled home app still counts as a home
        // package.
        Set homePackages = queryHomeActivities(true);
        ArrayList launcherActivities = queryLauncherActivities(this, null, 1);
        ArrayList launcherPackages = new ArrayList(SizeHints.sizeHint(launcherActivities));
        int size = launcherActivities.size();
        int i = 0;
        while (i < size) {
            Object next = launcherActivities.get(i);
            i++;
            launcherPackages.add(((ResolveInfo) next).activityInfo.packageName);
        }
        Set launcherSet = CollectionUtils.toSet(launcherPackages);
        // Each component string of the form "pkg/cls" is cut to its package. Null arguments are
        // dropped, so "com.x/.Home" and null give {com.x}.
        Set requested = SetUtils.setOfNotNull(new String[]{
                firstComponent != null ? StringUtils.substringBefore(firstComponent, '/') : null,
                secondComponent != null ? StringUtils.substringBefore(secondComponent, '/') : null});
        String packageName = this.context.getPackageName();
        Map uids = (Map) this.uidCache.getValue();
        // "android" and this app are removed from the request, and only requested packages that
        // are real home packages stay.
        Set requestedHomes = CollectionUtils.intersect(SetUtils.minus(SetUtils.minus(requested, "android"), packageName), homePackages);
        // If neither argument names a qualifying home package, nothing is blocked.
        if (requestedHomes.isEmpty()) {
            return SetsKt.emptySet();
        }
        // The requested homes plus this app form the allowed set, kept only if retainWithUid keeps
        // them against the uid map.
        LinkedHashSet allowed = PackageUids.retainWithUid(SetUtils.plus(requestedHomes, packageName), uids);
        // Example: homes {a,b,self}, launcher packages {a,b,self}, request "a/.H"; allowed
        // {a,self} leaves {b}. Home packages without a launcher entry are never returned.
        return SetUtils.minus(SetUtils.minusAll(CollectionUtils.intersect(homePackages, launcherSet), allowed), "android");
    }

    /**
     * Launcher packages that ValraNixManager also lists as allowed. A listed package with no
     * launcher entry is left out.
     */
    public final LinkedHashSet getManagedApplications() {
        // Launcher package names feed listAllowedApps, and its results are reduced back to package
        // names for the intersection.
        Iterable iterable = getLauncherApps();
        ArrayList arrayList = new ArrayList(SizeHints.sizeHint(iterable));
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            arrayList.add(((ChildApp) it.next()).pkg);
        }
        Set set = CollectionUtils.toSet(arrayList);
        Iterable listAllowedApps = new ValraNixManager(this.context).listAllowedApps(set);
        ArrayList arrayList2 = new ArrayList(SizeHints.sizeHint(listAllowedApps));
        for (ManagedApplication managedApplication : (Iterable<ManagedApplication>) listAllowedApps) {
            arrayList2.add(managedApplication.packageName);
        }
        return CollectionUtils.intersect(set, CollectionUtils.toSet(arrayList2));
    }

    public final String getDefaultDialerPackage() {
        Context context = this.context;
        TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
        if (telecomManager != null) {
            // The default dialer may be unset, in which case the lookup falls through to the
            // system dialer.
            String defaultDialerPackage = telecomManager.getDefaultDialerPackage();
            if (defaultDialerPackage != null) {
                return defaultDialerPackage;
            }
        }
        TelecomManager systemTelecomManager;
        String systemDialerPackage;
        // getSystemDialerPackage exists only from API 29, so older devices go straight to
        // findDialerFallback.
        if (Build.VERSION.SDK_INT >= 29 && (systemTelecomManager = context.getSystemService(TelecomManager.class)) != null) {
            systemDialerPackage = systemTelecomManager.getSystemDialerPackage();
        } else {
            systemDialerPackage = null;
        }
        // Null only when all three sources yield nothing.
        return systemDialerPackage == null ? findDialerFallback() : systemDialerPackage;
    }

    public final ArrayList getNonDialerApps() {
        String defaultDialerPackage = getDefaultDialerPackage();
        Iterable launcherApps = getLauncherApps();
        ArrayList arrayList = new ArrayList();
        for (Object next : launcherApps) {
            ChildApp childApp = (ChildApp) next;
            // A null default dialer matches no package, so then only this app is removed.
            if (!childApp.pkg.equals(defaultDialerPackage) && !childApp.pkg.equals(this.context.getPackageName())) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    public final Set getCallSupportPackages() {
        Context context = this.context;
        // The setting holds "pkg/service", and only the package part is kept.
        String inputMethod = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
        String systemDialerPackage = null;
        String inputMethodPackage = inputMethod != null ? StringUtils.substringBefore(inputMethod, '/') : null;
        // Fixed framework package names are always candidates, but the install check below keeps
        // only the ones present.
        Set setOf = ArrayUtils.toSet(new String[]{"com.android.systemui", "com.android.server.telecom", "com.android.incallui",
                "com.android.emergency", "com.android.permissioncontroller", "com.google.android.permissioncontroller"});
        String defaultDialerPackage = getDefaultDialerPackage();
        if (Build.VERSION.SDK_INT >= 29) {
            TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
            if (telecomManager != null) {
                systemDialerPackage = telecomManager.getSystemDialerPackage();
            }
        }
        // Candidates are the fixed names, the three dialer sources (nulls dropped by setOfNotNull)
        // and the input method's package.
        Iterable union = SetUtils.plusAll(SetUtils.plusAll(setOf, SetUtils.setOfNotNull(new String[]{defaultDialerPackage,
                systemDialerPackage, findDialerFallback()})), SetUtils.singletonOrEmpty(inputMethodPackage));
        PackageManager packageManager2 = this.packageManager;
        ArrayList arrayList = new ArrayList();
        for (Object next : union) {
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, and that candidate is skipped.
                packageManager2.getApplicationInfo((String) next, 0);
                arrayList.add(next);
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        // Protected home and settings packages are removed, so the result never overlaps
        // getProtectedPackages.
        return SetUtils.minusAll(CollectionUtils.toSet(arrayList), getProtectedPackages());
    }

    public final Set getInstalledCallSupportPackages() {
        // A narrower candidate set: three fixed names plus the default dialer, with the same
        // install check and protected-package removal.
        Iterable union = SetUtils.plusAll(ArrayUtils.toSet(new String[]{"com.android.incallui",
                "com.android.permissioncontroller", "com.google.android.permissioncontroller"}),
                SetUtils.singletonOrEmpty(getDefaultDialerPackage()));
        PackageManager packageManager2 = this.packageManager;
        ArrayList arrayList = new ArrayList();
        for (Object next : union) {
            try {
                packageManager2.getApplicationInfo((String) next, 0);
                arrayList.add(next);
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        return SetUtils.minusAll(CollectionUtils.toSet(arrayList), getProtectedPackages());
    }

    public final LinkedHashSet getProtectedPackages() {
        // Home packages here are enabled ones only (matchDisabled false), joined with the settings
        // packages.
        LinkedHashSet union = SetUtils.plusAll(queryHomeActivities(false), getSettingsPackages());
        Context context = this.context;
        // This app is removed both before filtering by uid and from the result.
        return SetUtils.minus(PackageUids.retainWithUid(SetUtils.minus(union, context.getPackageName()),
                (Map) this.uidCache.getValue()), context.getPackageName());
    }

    public final Set queryHomeActivities(boolean matchDisabled) {
        // 0x10000 is MATCH_DEFAULT_ONLY and is always set; MATCH_DISABLED_COMPONENTS is added only
        // when asked.
        int flags = (matchDisabled ? 512 : 0) | 0x10000;
        Iterable<ResolveInfo> queryIntentActivities = this.packageManager.queryIntentActivities(
                new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"), flags);
        ArrayList arrayList = new ArrayList(SizeHints.sizeHint(queryIntentActivities));
        for (ResolveInfo resolveInfo : queryIntentActivities) {
            arrayList.add(resolveInfo.activityInfo.packageName);
        }
        return CollectionUtils.toSet(arrayList);
    }

    public final Intent getLaunchIntent(String pkg) {
        // Mask 2 limits the query to pkg and to enabled, exported launcher activities; the first
        // match is used.
        ResolveInfo resolveInfo = (ResolveInfo) CollectionUtils.firstOrNull(queryLauncherActivities(this, pkg, 2));
        if (resolveInfo != null) {
            Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER")
                    .setPackage(pkg);
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            // Naming the component makes the intent start exactly the resolved activity.
            return intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
        }
        // Null when pkg has no enabled, exported launcher activity.
        return null;
    }

    public final List getLauncherApps() {
        // The enabled-only pass yields the set of components that are currently enabled.
        ArrayList queryLauncherActivities = queryLauncherActivities(this, null, 3);
        ArrayList arrayList = new ArrayList(SizeHints.sizeHint(queryLauncherActivities));
        Iterator it = queryLauncherActivities.iterator();
        while (it.hasNext()) {
            ActivityInfo activityInfo = ((ResolveInfo) it.next()).activityInfo;
            arrayList.add(new ComponentName(activityInfo.packageName, activityInfo.name));
        }
        Set set = CollectionUtils.toSet(arrayList);
        // The pass with disabled components included builds one ChildApp per activity. The fourth
        // argument is true only if that component also appeared in the enabled set.
        ArrayList queryLauncherActivities2 = queryLauncherActivities(this, null, 1);
        ArrayList arrayList2 = new ArrayList(SizeHints.sizeHint(queryLauncherActivities2));
        Iterator it2 = queryLauncherActivities2.iterator();
        while (it2.hasNext()) {
            ResolveInfo resolveInfo = (ResolveInfo) it2.next();
            String str = resolveInfo.activityInfo.packageName;
            String obj = resolveInfo.loadLabel(this.packageManager).toString();
            ActivityInfo activityInfo2 = resolveInfo.activityInfo;
            ComponentName componentName = new ComponentName(activityInfo2.packageName, activityInfo2.name);
            ActivityInfo activityInfo3 = resolveInfo.activityInfo;
            arrayList2.add(new ChildApp(str, obj, componentName, set.contains(new ComponentName(activityInfo3.packageName, activityInfo3.name))));
        }
        ArrayList arrayList3 = new ArrayList();
        HashSet hashSet = new HashSet();
        // After sorting by SortComparator2(2), the first ChildApp seen for each package is kept,
        // so that comparator decides which activity represents a package with several. The
        // survivors are then re-sorted with SortComparator2(1).
        for (Object next : CollectionUtils.sortedWith(arrayList2, new SortComparator2(2))) {
            if (hashSet.add(((ChildApp) next).pkg)) {
                arrayList3.add(next);
            }
        }
        return CollectionUtils.sortedWith(arrayList3, new SortComparator2(1));
    }

    public final String findDialerFallback() {
        // A DIAL intent with an empty tel: URI is tried first, then a bare DIAL intent.
        for (Object next : CoroutineUtils.listOf(new Intent[]{new Intent("android.intent.action.DIAL", Uri.parse("tel:")), new Intent("android.intent.action.DIAL")})) {
            Intent intent = (Intent) next;
            // 65536 is MATCH_DEFAULT_ONLY and 1048576 is MATCH_SYSTEM_ONLY, so only default
            // handlers from system packages resolve.
            ResolveInfo resolveActivity = this.packageManager.resolveActivity(intent, 65536 | 1048576 | 0);
            String str = null;
            if (resolveActivity != null) {
                ActivityInfo activityInfo = resolveActivity.activityInfo;
                if (activityInfo != null) {
                    // The "android" package is rejected, as is any activity that is not exported
                    // or whose app lacks FLAG_SYSTEM (bit 1).
                    if (Intrinsics.areEqual(activityInfo.packageName, "android")) {
                        activityInfo = null;
                    } else if (!activityInfo.exported || (activityInfo.applicationInfo.flags & 1) == 0) {
                        activityInfo = null;
                    }
                    if (activityInfo != null) {
                        str = activityInfo.packageName;
                    }
                }
            }
            // The first intent that yields an acceptable package wins; null if neither does.
            if (str != null) {
                return str;
            }
        }
        return null;
    }

    public final Set getSettingsPackages() {
        Iterable listOf = ArrayUtils.asList(new String[]{"android.settings.SETTINGS", "android.settings.ACCESSIBILITY_SETTINGS"});
        ArrayList arrayList = new ArrayList();
        Iterator it = listOf.iterator();
        while (it.hasNext()) {
            // Matches default, system-only handlers, including disabled components.
            List<ResolveInfo> queryIntentActivities = this.packageManager.queryIntentActivities(new Intent((String) it.next()), ((1048576 | 65536) | 512));
            CollectionOps.addAll(queryIntentActivities, arrayList);
        }
        ArrayList arrayList2 = new ArrayList(SizeHints.sizeHint(arrayList));
        Iterator it2 = arrayList.iterator();
        while (it2.hasNext()) {
            arrayList2.add(((ResolveInfo) it2.next()).activityInfo.packageName);
        }
        ArrayList arrayList3 = new ArrayList();
        Iterator it3 = arrayList2.iterator();
        while (it3.hasNext()) {
            Object next = it3.next();
            // Drops "android" and this app, leaving the real settings packages.
            if (!Intrinsics.areEqual((String) next, "android") && !Intrinsics.areEqual((String) next, this.context.getPackageName())) {
                arrayList3.add(next);
            }
        }
        return CollectionUtils.toSet(arrayList3);
    }

    public final Set getUninstallPackages() {
        // A DELETE intent on this app's own "package:" URI finds the activities that would
        // uninstall it.
        Intent intent = new Intent("android.intent.action.DELETE", Uri.fromParts("package", this.context.getPackageName(), null));
        // Only default handlers from system packages are matched.
        Iterable<ResolveInfo> queryIntentActivities = this.packageManager.queryIntentActivities(intent, 65536 | 1048576 | 0);
        ArrayList arrayList = new ArrayList(SizeHints.sizeHint(queryIntentActivities));
        for (ResolveInfo resolveInfo : queryIntentActivities) {
            arrayList.add(resolveInfo.activityInfo.packageName);
        }
        return CollectionUtils.toSet(arrayList);
    }
}
