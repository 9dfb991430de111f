/*
 * Receives PackageInstaller status broadcasts carrying a custom action and forwards each one to
 * launcherProvider's onInstallResult with the request id, status and any follow-up Intent. A
 * broadcast with another action, no numeric id or no status is dropped.
 */
package app.velbetra.android.lorrevel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Parcelable
import app.velbetra.android.MainApplication

class AppUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "app.velbetra.android.UPDATE_INSTALL_STATUS") {
            return
        }
        // The id is the numeric last path segment of the data URI, so ".../17" gives 17.
        val requestId = intent.data?.lastPathSegment?.toIntOrNull() ?: return
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            return
        }
        (context.applicationContext as MainApplication).launcherProvider.value.onInstallResult(
            requestId,
            intent.getIntExtra(PackageInstaller.EXTRA_STATUS, 0),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Parcelable>(Intent.EXTRA_INTENT) as? Intent
            },
        )
    }
}
