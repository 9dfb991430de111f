/*
 * Reports whether the device has an active network and whether that network is validated for
 * internet use, using the system connectivity service. Any exception from the service turns into
 * false. One shared instance per process is created lazily through get().
 */
package app.lorrevel.ui2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class NetworkMonitor(context: Context) {
    /**
     * Uses the application context, so the shared instance holds no activity.
     */
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun hasActiveNetwork(): Boolean =
        runCatching { connectivityManager.activeNetwork != null }.getOrDefault(false)

    /**
     * True only when both capabilities are present; with no active network the capabilities are
     * null and the result is false.
     */
    fun isOnline(): Boolean =
        runCatching {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            capabilities != null &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.getOrDefault(false)

    companion object {
        @Volatile
        private var instance: NetworkMonitor? = null

        // Double-checked locking: the volatile read is the fast path, and the second check inside
        // synchronized makes sure only one instance is built. Contexts passed to later calls are
        // ignored.
        fun get(context: Context): NetworkMonitor =
            instance ?: synchronized(this) {
                instance ?: NetworkMonitor(context).also { instance = it }
            }
    }
}
