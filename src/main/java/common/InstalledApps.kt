@file:JvmName("InstalledApps")

package common

import android.content.Context
import app.lorrevel.ui2.ManagedApplication
import app.valranix.ValraNixManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The installed apps a parent can manage, read off the main thread: launchable apps, minus this
 * app, the system shell, settings, installers, home, dialer and input method packages (see
 * ValraNixManager.listAllowedApps), sorted by label.
 */
@Suppress("UNCHECKED_CAST")
suspend fun loadInstalledApps(context: Context): List<ManagedApplication> =
    withContext(Dispatchers.IO) { ValraNixManager(context).getLaunchableApps() as List<ManagedApplication> }
