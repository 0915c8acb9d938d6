/*
 * Reports whether the active network has internet access that the platform has validated, using
 * ConnectivityManager capabilities.
 */
package local.mornimane.manhwavault.offline.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

// Network checks use only the connectivity probe and make no outside calls.
interface NetworkProbe {
    fun hasValidatedNetwork(): Boolean

    class Android(context: Context) : NetworkProbe {
        private val connectivity: ConnectivityManager? =
            context.applicationContext.getSystemService(ConnectivityManager::class.java)

        override fun hasValidatedNetwork(): Boolean {
            // With no ConnectivityManager, the probe answers true instead of reporting no network.
            val manager = connectivity ?: return true
            return try {
                // No active network, or no capabilities for it, gives false.
                val network = manager.activeNetwork ?: return false
                val capabilities = manager.getNetworkCapabilities(network) ?: return false
                // Both flags are required, so a network that claims internet but has not passed
                // validation counts as unavailable.
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } catch (e: SecurityException) {
                true
            }
        }
    }
}
