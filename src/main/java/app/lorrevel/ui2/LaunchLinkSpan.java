/*
 * Clickable text span that starts a manual app-launch check on AppLaunchCheckActivity. Clicks are
 * ignored while a package check is in flight or the lock policy has pending state. Otherwise it
 * cancels the automatic recheck and runs AppLaunchCheckTask(kind 0), either directly or through
 * authentication when a PIN is set.
 */
package app.lorrevel.ui2;

import android.text.style.ClickableSpan;
import android.view.View;

import app.velbetra.android.lorrevel.AppLaunchCheckActivity;

import kotlin.jvm.internal.Intrinsics;

public final class LaunchLinkSpan extends ClickableSpan {
    public final AppLaunchCheckActivity activity;

    public LaunchLinkSpan(AppLaunchCheckActivity appLaunchCheckActivity) {
        this.activity = appLaunchCheckActivity;
    }

    public final void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "widget");
        AppLaunchCheckActivity appLaunchCheckActivity = this.activity;
        if (appLaunchCheckActivity.inFlightPackage != null) {
            return;
        }
        if (appLaunchCheckActivity.getLockPolicy().hasPendingState()) {
            return;
        }
        // The automatic recheck is switched off and its queued runnable removed first, so a
        // scheduled recheck cannot start alongside the manual one.
        appLaunchCheckActivity.autoRecheck = false;
        appLaunchCheckActivity.mainHandler.removeCallbacks(appLaunchCheckActivity.recheckRunnable);
        AppLaunchCheckTask appLaunchCheckTask = new AppLaunchCheckTask(appLaunchCheckActivity, 0);
        // With a PIN set, the task is handed to requireAuthThen instead of running right away.
        if (appLaunchCheckActivity.getSession().hasPin()) {
            appLaunchCheckActivity.requireAuthThen((kotlin.jvm.functions.Function0) appLaunchCheckTask);
        } else {
            appLaunchCheckTask.invoke();
        }
    }
}
