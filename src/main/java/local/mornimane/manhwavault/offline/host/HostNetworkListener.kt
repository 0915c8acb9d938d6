/*
 * Callback receiving the host's current network, which may be null.
 */
package local.mornimane.manhwavault.offline.host

import android.net.Network

interface HostNetworkListener {
    fun onHostNetworkChanged(network: Network?)
}
