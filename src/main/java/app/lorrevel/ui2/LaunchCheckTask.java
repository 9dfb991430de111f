/*
 * Runs one of three delayed checks on an app launch started from AppLaunchCheckActivity, chosen by
 * mode. Each check first confirms that the activity's in-flight package and launch start time
 * still equal the package and token captured when the task was built. If they differ, the task
 * does nothing. Otherwise, depending on mode and on what ServiceRegistry reports, the task does
 * one of two things. It either marks the package opened and brings this activity's task to the
 * front. Or it clears the activity's four launch fields, marks the package unfinished and
 * refreshes the UI when the window has focus.
 */
package app.lorrevel.ui2;

import android.app.ActivityManager;
import android.os.Build;

import java.util.Iterator;

import app.velbetra.android.lorrevel.AppLaunchCheckActivity;
import app.usage.ForegroundObservation;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class LaunchCheckTask implements Runnable {
    /**
     * Chooses the branch in run. 0 may confirm the launch as opened; 1 ends it only if the
     * activity was never paused and has focus; any other value ends it while it is still current.
     */
    public final int mode;
    public final AppLaunchCheckActivity activity;
    public final String packageName;
    public final long launchToken;

    public LaunchCheckTask(AppLaunchCheckActivity appLaunchCheckActivity, String packageName, long launchToken, int mode) {
        this.mode = mode;
        this.activity = appLaunchCheckActivity;
        this.packageName = packageName;
        this.launchToken = launchToken;
    }

    @Override
    public void run() {
        Object outcome = null;
        switch (mode) {
            case 0: {
                AppLaunchCheckActivity launchActivity = activity;
                String pkg = packageName;
                long token = launchToken;
                int flags = AppLaunchCheckActivity.FLAGS;
                // A finishing activity also stops this branch, unlike the other two modes.
                if (launchActivity.isFinishing() || !Intrinsics.areEqual(launchActivity.inFlightPackage, pkg) || launchActivity.launchStartTime != token) {
                    return;
                }
                ForegroundObservation observation = ServiceRegistry.lastObservation;
                ForegroundObservation foreground = ServiceRegistry.lastObservation;
                // The opened path needs all of these: the activity was paused during the launch,
                // the lock policy has no pending state, and ServiceRegistry is enabled. In
                // addition, its activePackage function must return pkg, the last foreground
                // observation must name pkg, and that observation's class must resolve for pkg. If
                // any of these fails, control falls through to ending the launch as unfinished.
                if (launchActivity.pausedDuringLaunch && !launchActivity.getLockPolicy().hasPendingState() && ServiceRegistry.isEnabled()) {
                    kotlin.jvm.functions.Function0 deferredAction = ServiceRegistry.activePackage;
                    if (Intrinsics.areEqual(deferredAction != null ? (String) deferredAction.invoke() : null, pkg)
                            && Intrinsics.areEqual(foreground != null ? foreground.packageName : null, pkg)
                            && launchActivity.canResolveActivity(pkg, foreground.className)) {
                        launchActivity.getStatusStore().setStatus(pkg, "opened");
                        // The whole task lookup and moveToFront run inside try, so a Throwable
                        // from them is caught rather than escaping run.
                        try {
                            Iterable appTasks = launchActivity.getSystemService(ActivityManager.class).getAppTasks();
                            Intrinsics.checkNotNullExpressionValue(appTasks, "getAppTasks(...)");
                            Iterator iterator = appTasks.iterator();
                            Object candidate;
                            ActivityManager.RecentTaskInfo taskInfo;
                            // Look for the task that hosts this activity.
                            do {
                                if (!iterator.hasNext()) {
                                    candidate = null;
                                    break;
                                }
                                candidate = iterator.next();
                                taskInfo = ((ActivityManager.AppTask) candidate).getTaskInfo();
                            } while (Build.VERSION.SDK_INT >= 29
                                    ? taskInfo.taskId != launchActivity.getTaskId()
                                    || !Intrinsics.areEqual(taskInfo.topActivity, launchActivity.getComponentName())
                                    : taskInfo.id != launchActivity.getTaskId());
                            // On API 29 and later a match needs both the same taskId and this
                            // activity's component as topActivity. Earlier versions compare only
                            // RecentTaskInfo.id with getTaskId(). With no match, nothing is moved,
                            // though the status is already opened.
                            ActivityManager.AppTask appTask = (ActivityManager.AppTask) candidate;
                            if (appTask != null) {
                                appTask.moveToFront();
                                outcome = Unit.INSTANCE;
                            }
                        } catch (Throwable e) {
                            outcome = a.a_2.k(e);
                        }
                        if (c1.e_2.a(outcome) != null) {
                            androidx.lifecycle.o0_2 logger = i2.a_2.a;
                            Object[] args = new Object[0];
                            logger.getClass();
                            androidx.lifecycle.o0_2.n(args);
                        }
                        // This branch returns without clearing inFlightPackage or the other launch
                        // fields, whether or not a task was found.
                        return;
                    }
                }
                // Ends the launch: the four launch fields are reset before the status is written,
                // and the UI is refreshed only when the window has focus.
                launchActivity.inFlightPackage = null;
                launchActivity.pausedDuringLaunch = false;
                launchActivity.launchOpened = false;
                launchActivity.autoRecheck = false;
                launchActivity.getStatusStore().setStatus(pkg, "unfinished");
                if (!launchActivity.hasWindowFocus()) {
                    return;
                }
                launchActivity.refreshUi();
                return;
            }
            case 1: {
                AppLaunchCheckActivity launchActivity = activity;
                String pkg = packageName;
                long token = launchToken;
                // Acts only if this launch is still current, the activity was not paused during it
                // and the window has focus. Otherwise the launch is left untouched.
                if (Intrinsics.areEqual(launchActivity.inFlightPackage, pkg) && launchActivity.launchStartTime == token && !launchActivity.pausedDuringLaunch && launchActivity.hasWindowFocus()) {
                    launchActivity.inFlightPackage = null;
                    launchActivity.pausedDuringLaunch = false;
                    launchActivity.launchOpened = false;
                    launchActivity.autoRecheck = false;
                    launchActivity.getStatusStore().setStatus(pkg, "unfinished");
                    launchActivity.refreshUi();
                    return;
                }
                return;
            }
            default: {
                AppLaunchCheckActivity launchActivity = activity;
                String pkg = packageName;
                long token = launchToken;
                if (!Intrinsics.areEqual(launchActivity.inFlightPackage, pkg) || launchActivity.launchStartTime != token) {
                    return;
                }
                // A package already marked opened keeps that status; any other status becomes
                // unfinished before the launch fields are reset.
                if (!Intrinsics.areEqual(launchActivity.getStatusStore().getStatuses().get(pkg), "opened")) {
                    launchActivity.getStatusStore().setStatus(pkg, "unfinished");
                }
                launchActivity.inFlightPackage = null;
                launchActivity.pausedDuringLaunch = false;
                launchActivity.launchOpened = false;
                launchActivity.autoRecheck = false;
                if (!launchActivity.hasWindowFocus()) {
                    return;
                }
                launchActivity.refreshUi();
                return;
            }
        }
    }
}
