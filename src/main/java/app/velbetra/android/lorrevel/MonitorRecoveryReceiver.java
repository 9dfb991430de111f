/*
 * Starts a recovery task on its own thread after boot, user unlock or an update of this package,
 * and ignores every other broadcast.
 */
package app.velbetra.android.lorrevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.lorrevel.ui2.MonitorRecoveryTask;

import d1.j_2;
import d1.k_2;

public final class MonitorRecoveryReceiver extends BroadcastReceiver {

    public static final int STABILITY = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean known = k_2.e0(
                j_2.j0(new String[]{
                        "android.intent.action.BOOT_COMPLETED",
                        "android.intent.action.MY_PACKAGE_REPLACED",
                        "android.intent.action.USER_UNLOCKED"
                }),
                action
        );
        if (!known) {
            // Ignore any other action
            return;
        }
        // Boot and unlock count as a physical boot. MY_PACKAGE_REPLACED passes the first check but
        // gives false here.
        boolean isPhysicalBoot = k_2.e0(
                j_2.j0(new String[]{
                        "android.intent.action.BOOT_COMPLETED",
                        "android.intent.action.USER_UNLOCKED"
                }),
                action
        );
        // The recovery runs on its own thread; goAsync keeps the broadcast alive until it finishes.
        PendingResult pending = goAsync();
        // The PendingResult is handed to the task together with the context and the boot flag.
        new Thread(new MonitorRecoveryTask(context, isPhysicalBoot, pending), "LorreVel-recovery").start();
    }
}
