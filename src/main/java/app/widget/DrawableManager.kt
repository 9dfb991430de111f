package app.widget

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import app.lorrevel.ui2.ParentAccountManager

/**
 * Runs the family sync again whenever a network comes up while a parent is signed in. The
 * callback stays registered for the life of the process, like the SyncManager that owns it.
 */
class DrawableManager(context: Context, private val api: ParentAccountManager, private val onNetwork: () -> Unit) {
    init {
        runCatching {
            context.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        if (api.hasStoredSession()) onNetwork()
                    }
                },
            )
        }
    }
}
