/*
 * Launches each gated app in turn to confirm it can be opened. It keeps a per-package status in
 * the status store (pending, failed, unfinished, and opened, which this class only reads) and
 * redraws a sheet from it. startCheck launches one app, records it in inFlightPackage and posts
 * two delayed LaunchCheckTasks; while a package is in flight no second check starts and the
 * buttons are disabled. Coming back after a pause settles the in-flight check in onResume. With
 * autoRecheck set, window focus posts recheckRunnable after 600 ms. ServiceRegistry.windowListener
 * points at this screen's ActionRunner while the screen lives.
 */
package app.velbetra.android.lorrevel;

import monitor.DeferredAction;
import monitor.DispatchTask;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import app.velbetra.android.service.MathLockService;

import app.usage.ForegroundObservation;

import b.u;

import kotlin.Pair;
import kotlin.Result.Failure;
import core.ResultUtils;
import kotlin.Lazy;

import d1.CollectionUtils2;

import helpers.CoroutineUtils;

import app.lorrevel.ui2.AppLaunchCheckCoroutineKt;
import app.lorrevel.ui2.AppLaunchCheckTask;
import app.lorrevel.ui2.ActionRunner;
import app.lorrevel.ui2.CategoryPresets;
import app.lorrevel.ui2.ChildModeController;
import app.lorrevel.ui2.ColorPalette;
import app.lorrevel.ui2.GateActivityBase;
import app.lorrevel.ui2.GateTask;
import app.lorrevel.ui2.LaunchCheckStore;
import app.lorrevel.ui2.LaunchLinkSpan;
import app.lorrevel.ui2.LaunchCheckTask;
import app.lorrevel.ui2.PackageQuery;
import app.lorrevel.ui2.ServiceRegistry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import text.StringUtils;

import kotlin.jvm.internal.Intrinsics;

import z1.Coroutines;

public final class AppLaunchCheckActivity extends GateActivityBase {

    public static final int FLAGS;
    public final Lazy statusStoreProvider;
    public final Lazy lockPolicyProvider;
    /**
     * Main-looper handler for the two launch timeouts and the 600 ms recheck. onDestroy clears
     * everything pending on it.
     */
    public final Handler mainHandler;
    /**
     * One shared instance, so removeCallbacks in startCheck, onPause, onResume and
     * onWindowFocusChanged can cancel any pending post of it.
     */
    public final DispatchTask recheckRunnable;
    public TextView statusView;
    public ActionRunner accessibilityListener;
    /**
     * The package being launched, or null when no check is running. While it is non-null,
     * startCheck returns at once and refreshUi disables the check button and the entries.
     */
    public String inFlightPackage;
    /**
     * uptimeMillis at the latest launch. Both LaunchCheckTasks get the same value.
     */
    public long launchStartTime;
    /**
     * Set by onPause when a launch is in flight. onResume reads it to settle that check.
     */
    public boolean pausedDuringLaunch;
    public boolean launchOpened;
    /**
     * Set only by startCheck with z true once a launch goes ahead. It is cleared on a blocked
     * start, a failed launch, an unfinished app, or when checkNextApp finds nothing left.
     */
    public boolean autoRecheck;

    static {
        FLAGS = 0;
    }

    public AppLaunchCheckActivity() {
        this.statusStoreProvider = kotlin.LazyKt.lazy(new AppLaunchCheckTask(this, 2));
        this.lockPolicyProvider = kotlin.LazyKt.lazy(new AppLaunchCheckTask(this, 3));
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.recheckRunnable = new DispatchTask(10, this);
    }

    /**
     * Maps each session package kept by filterPackages, in that list's order, to its stored
     * status, or to "pending" when the store has none. Example: packages a and b with only a
     * stored as failed give {a=failed, b=pending}.
     */
    public final LinkedHashMap buildStatusMap() {
        LinkedHashMap map = getStatusStore().getStatuses();
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        Iterator it = ((List) CollectionUtils2.toList(getStatusStore().filterPackages(getSessionState().getPackages()))).iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            String str2 = (String) map.get(str);
            if (str2 == null) {
                str2 = "pending";
            }
            linkedHashMap.put(str, str2);
        }
        return linkedHashMap;
    }

    /** The gate store, under the name this screen reads it by. */
    public final app.lorrevel.ui2.LorreVel getSessionState() {
        return getSession();
    }

    public final androidx.activity.OnBackPressedDispatcher getCallbackDispatcher() {
        return getOnBackPressedDispatcher();
    }

    public final LaunchCheckStore getStatusStore() {
        return (LaunchCheckStore) this.statusStoreProvider.getValue();
    }

    public final ChildModeController getLockPolicy() {
        return (ChildModeController) this.lockPolicyProvider.getValue();
    }

    public final boolean canResolveActivity(String str, String str2) {
        Object activityInfo;
        // A null or empty activity name is false without any lookup. Any throwable from
        // getActivityInfo, not only a missing component, also gives false.
        if (str2 == null || str2.length() == 0) {
            return false;
        }
        // A relative activity name is resolved against the package name.
        if (StringUtils.startsWith(str2, '.')) {
            str2 = str.concat(str2);
        }
        try {
            activityInfo = getPackageManager().getActivityInfo(new ComponentName(str, str2), 0);
        } catch (Throwable th) {
            activityInfo = CoroutineUtils.createFailure(th);
        }
        return !(activityInfo instanceof Failure);
    }

    /**
     * Starts a check of package str; z marks it as part of an automatic run. Any pending recheck
     * is cancelled first, so it cannot start a second launch on top of this one.
     */
    public final void startCheck(String str, boolean z) {
        if (this.inFlightPackage != null) {
            return;
        }
        this.mainHandler.removeCallbacks(this.recheckRunnable);
        this.autoRecheck = false;
        // While the lock policy has a pending state, no app is launched and the user is asked to
        // turn control off first.
        if (getLockPolicy().hasPendingState()) {
            showMessage("请先关闭管控，再检查应用");
        } else if (!getSessionState().getPackages().contains(str)) {
            refreshUi();
        } else {
            getStatusStore().resetStatuses(CoroutineUtils.collectionOf(str));
            Intent launchIntent = new PackageQuery(this).getLaunchIntent(str);
            // Without a launch intent, the package is marked failed and never enters the in-flight
            // state.
            if (launchIntent == null) {
                getStatusStore().setStatus(str, "failed");
                showMessage("应用不可启动，请检查系统状态");
                refreshUi();
                return;
            }
            this.inFlightPackage = str;
            this.pausedDuringLaunch = false;
            this.launchOpened = false;
            this.autoRecheck = z;
            long uptimeMillis = SystemClock.uptimeMillis();
            this.launchStartTime = uptimeMillis;
            refreshUi();
            Object result;
            try {
                startActivity(launchIntent.addFlags(268435456));
                // Two delayed checks are posted, at 2.5 s and at 60 s after launch, each with the
                // package and the launch time.
                this.mainHandler.postDelayed(new LaunchCheckTask(this, str, uptimeMillis, 1), 2500L);
                result = this.mainHandler.postDelayed(new LaunchCheckTask(this, str, uptimeMillis, 2), 60000L);
            } catch (Throwable th) {
                result = CoroutineUtils.createFailure(th);
            }
            // A throw from startActivity or from posting undoes every in-flight field and marks
            // the package failed.
            if (ResultUtils.exceptionOrNull(result) != null) {
                this.inFlightPackage = null;
                this.pausedDuringLaunch = false;
                this.launchOpened = false;
                this.autoRecheck = false;
                getStatusStore().setStatus(str, "failed");
                showMessage("没能打开这个 App。请点应用名再试一次。");
                refreshUi();
            }
        }
    }

    /**
     * Rebuilds the whole sheet on each call from buildStatusMap. The sheet shows an
     * opened-versus-total summary, the accessibility hint row, the one-tap check button and one
     * entry per package.
     */
    public final void refreshUi() {
        String str;
        LinkedHashMap map = buildStatusMap();
        DeferredAction deferredAction = new DeferredAction(0, this, AppLaunchCheckActivity.class, "returnToDesktop", "returnToDesktop()V", 0, 0, 8);
        LinearLayout createSheet = GateActivityBase.createSheet(this, "APP启动检查", "检查APP能否在管控中正常使用", true, new Pair("返回", deferredAction), null, null, 48);
        int i = 0;
        // Counts the opened entries. Example: {a=opened, b=failed, c=pending} gives a summary of
        // 1/3.
        if (!map.isEmpty()) {
            Iterator it = map.entrySet().iterator();
            int i2 = 0;
            while (it.hasNext()) {
                if (Intrinsics.areEqual(((Map.Entry) it.next()).getValue(), "opened")) {
                    i2++;
                }
            }
            i = i2;
        }
        GateActivityBase.addToneTextRow(this, createSheet, "可正常启动的APP " + i + "/" + map.size() + "。通常您需要打开一遍APP来保证正常启用。", CategoryPresets.presetA, null, 24);
        // An empty row that updateAccessibilityHint fills in. It is kept in statusView so the hint
        // can be changed without a rebuild.
        TextView addToneTextRow = GateActivityBase.addToneTextRow(this, createSheet, "", CategoryPresets.presetC, null, 24);
        addToneTextRow.setLinkTextColor(ColorPalette.systemIndigoDark);
        addToneTextRow.setMovementMethod(LinkMovementMethod.getInstance());
        this.statusView = addToneTextRow;
        updateAccessibilityHint();
        // The one-tap check button is disabled when there are no packages or while a launch is in
        // flight.
        GateActivityBase.addButton(this, createSheet, "一键检查", true, null, null, (kotlin.jvm.functions.Function0) new AppLaunchCheckTask(this, 1), 56).setEnabled(!map.isEmpty() && this.inFlightPackage == null);
        if (!map.isEmpty()) {
            LinearLayout createCard = createCard();
            createSheet.addView(createCard, new LinearLayout.LayoutParams(-1, -2));
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String str2 = (String) entry.getKey();
                String str3 = (String) entry.getValue();
                // Maps a status to its label by hashCode and then equals. A hash match with
                // different text, and any other status including "pending", gets the to-be-checked
                // label.
                int hashCode = str3.hashCode();
                if (hashCode == -1281977283) {
                    if (str3.equals("failed")) {
                        str = "需重新尝试";
                    } else {
                        str = "待检查";
                    }
                } else if (hashCode == -1010579351) {
                    if (str3.equals("opened")) {
                        str = "已实际打开";
                    } else {
                        str = "待检查";
                    }
                } else if (hashCode != 852567563) {
                    str = "待检查";
                } else {
                    if (str3.equals("unfinished")) {
                        str = "未完成";
                    } else {
                        str = "待检查";
                    }
                }
                Object k;
                try {
                    PackageManager packageManager = getPackageManager();
                    // If the package's label can't be read, the entry shows the package name
                    // instead.
                    k = packageManager.getApplicationLabel(packageManager.getApplicationInfo(str2, 0)).toString();
                } catch (Throwable th) {
                    k = CoroutineUtils.createFailure(th);
                }
                if (k instanceof Failure) {
                    k = str2;
                }
                // Tapping an entry runs a GateTask for that package. Entries are disabled while a
                // check is in flight.
                GateActivityBase.addGateEntry(this, createCard, (String) k, str, null, 0, (kotlin.jvm.functions.Function0) new GateTask(3, this, str2), 88).setEnabled(this.inFlightPackage == null);
            }
        }
    }

    /**
     * Example: {a=opened, b=failed, c=pending} picks c, and {a=opened, b=failed} picks b. When all
     * are opened, autoRecheck is cleared and the run stops.
     */
    public final void checkNextApp() {
        String key;
        LinkedHashMap map = buildStatusMap();
        // Prefer an app not yet checked, otherwise any app that has not been opened.
        Map.Entry entry = null;
        Iterator it = map.entrySet().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Object next = it.next();
            if (Intrinsics.areEqual(((Map.Entry) next).getValue(), "pending")) {
                entry = (Map.Entry) next;
                break;
            }
        }
        String str = null;
        Map.Entry entry2 = entry;
        if (entry2 != null && (key = (String) entry2.getKey()) != null) {
            str = key;
        } else {
            Map.Entry entry3 = null;
            Iterator it2 = map.entrySet().iterator();
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                Object next2 = it2.next();
                if (!Intrinsics.areEqual(((Map.Entry) next2).getValue(), "opened")) {
                    entry3 = (Map.Entry) next2;
                    break;
                }
            }
            Map.Entry entry4 = entry3;
            if (entry4 != null) {
                str = (String) entry4.getKey();
            }
        }
        if (str == null) {
            this.autoRecheck = false;
        } else {
            // Passing true keeps the run automatic if this launch goes ahead.
            startCheck(str, true);
        }
    }

    public final void updateAccessibilityHint() {
        TextView textView = this.statusView;
        if (textView != null) {
            // The hint is visible only while ServiceRegistry reports the service as not enabled.
            textView.setVisibility(!ServiceRegistry.isEnabled() ? 0 : 8);
            if (textView.getVisibility() != 8) {
                String string = Settings.Secure.getString(getContentResolver(), "enabled_accessibility_services");
                boolean z = false;
                if (string != null) {
                    boolean z2 = false;
                    // The setting is a colon-separated list of flattened component names. Each
                    // entry is compared with this app's MathLockService component.
                    for (String str : (List<String>) StringUtils.split(string, new char[]{':'}, 6)) {
                        if (Intrinsics.areEqual(ComponentName.unflattenFromString(str), new ComponentName(this, MathLockService.class))) {
                            z2 = true;
                            break;
                        }
                    }
                    z = z2;
                }
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                // If the service is listed, the system allows it but it is not connected, so the
                // text asks the user to switch it off and on again. If it is not listed, the text
                // asks the user to turn it on in settings.
                spannableStringBuilder.append(z ? "手机已允许" : "请点「");
                LaunchLinkSpan launchLinkSpan = new LaunchLinkSpan(this);
                int length = spannableStringBuilder.length();
                spannableStringBuilder.append("无障碍");
                // Only the inserted accessibility word carries the LaunchLinkSpan, from its start
                // offset to the builder's end at that point.
                spannableStringBuilder.setSpan(launchLinkSpan, length, spannableStringBuilder.length(), 17);
                spannableStringBuilder.append(z ? "，但自律宝还没连上。点蓝字，在系统设置里把自律宝的开关关一次再打开。" : "」，在系统设置的「已下载应用」或「已安装的服务」里开启自律宝，再回来检查。");
                textView.setText(new SpannedString(spannableStringBuilder));
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Opened as the root of its own task, the screen finishes and removes that task instead of
        // showing.
        if (isTaskRoot()) {
            finishAndRemoveTask();
            return;
        }
        // A pending lock-policy state closes the screen before anything is set up.
        if (getLockPolicy().hasPendingState()) {
            finish();
            return;
        }
        getCallbackDispatcher().addCallback(this, new u(1, this));
        // On recreation, a package that was in flight and is not recorded as opened is marked
        // unfinished. The in-flight state itself is not restored.
        if (bundle != null) {
            String string = bundle.getString("in-flight");
            if (string != null && !Intrinsics.areEqual(getStatusStore().getStatuses().get(string), "opened")) {
                getStatusStore().setStatus(string, "unfinished");
            }
        }
        this.accessibilityListener = new ActionRunner(3, this);
        ForegroundObservation observation = ServiceRegistry.lastObservation;
        // Installs this screen's listener globally. onDestroy clears it only if it is still the
        // installed one.
        ServiceRegistry.windowListener = this.accessibilityListener;
        // The check coroutine runs in the lifecycle scope, which cancels it when the activity is
        // destroyed.
        Coroutines.launch(LifecycleOwnerKt.getLifecycleScope(this), null, null, AppLaunchCheckCoroutineKt.appLaunchCheckCoroutine(this), 3);
    }

    @Override
    public final void onDestroy() {
        // Drops every pending timeout and recheck, so none of them runs against a destroyed
        // screen.
        this.mainHandler.removeCallbacksAndMessages(null);
        ForegroundObservation observation = ServiceRegistry.lastObservation;
        // Another screen may have replaced the listener in the meantime; only this screen's own
        // listener is cleared.
        if (ServiceRegistry.windowListener == this.accessibilityListener) {
            ServiceRegistry.windowListener = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        this.mainHandler.removeCallbacks(this.recheckRunnable);
        if (this.inFlightPackage != null) {
            // Records that the screen was left during a launch, so onResume can settle that check
            // when the user comes back.
            this.pausedDuringLaunch = true;
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        if (getLockPolicy().hasPendingState()) {
            finish();
            return;
        }
        String str = this.inFlightPackage;
        // Coming back after a pause mid-launch ends the check. If the app was not recorded as
        // opened by then, it becomes unfinished and the automatic run stops. Either way, nothing
        // is in flight afterwards.
        if (str != null && this.pausedDuringLaunch) {
            if (!Intrinsics.areEqual(getStatusStore().getStatuses().get(str), "opened")) {
                getStatusStore().setStatus(str, "unfinished");
                this.autoRecheck = false;
            }
            this.inFlightPackage = null;
            this.pausedDuringLaunch = false;
            this.launchOpened = false;
        }
        refreshUi();
        boolean hasWindowFocus = hasWindowFocus();
        this.mainHandler.removeCallbacks(this.recheckRunnable);
        // The recheck is posted only with window focus, an automatic run and no launch in flight.
        // If focus arrives later, onWindowFocusChanged repeats the same test.
        if (hasWindowFocus && this.autoRecheck && this.inFlightPackage == null) {
            this.mainHandler.postDelayed(this.recheckRunnable, 600L);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Saved so a recreated screen can mark an interrupted launch unfinished in onCreate. With
        // nothing in flight, null is saved.
        bundle.putString("in-flight", this.inFlightPackage);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        this.mainHandler.removeCallbacks(this.recheckRunnable);
        if (z && this.autoRecheck && this.inFlightPackage == null) {
            this.mainHandler.postDelayed(this.recheckRunnable, 600L);
        }
    }
}
