/*
 * Declares how a host is started, given JSON progress snapshots, and told of engine alerts.
 */
package local.mornimane.manhwavault.offline.contracts

interface HostController {
    fun ensureRunning(userInitiated: Boolean, reason: String): String
    fun onProgress(snapshotJson: String)
    fun onEngineAttention(kind: String, text: String)
}
