/*
 * Implementations receive host events as they happen; progress and notices carry a JSON snapshot,
 * and a notice may carry a retry time or none.
 */
package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.HostKind

/**
 * The host's notification calls.
 */
interface HostNotifier {
    fun onHostKindChanged(kind: HostKind)
    fun engineAttention(kind: String, text: String)
    fun attachUidt(handle: UidtJobHandle)
    fun detachUidt(handle: UidtJobHandle)
    fun onProgress(snapshotJson: String)
    fun notice(notice: HostNotice, snapshotJson: String, committedDelta: Int, retryAtMs: Long?)
}
