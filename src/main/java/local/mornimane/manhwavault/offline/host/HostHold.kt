/*
 * Records why a hold applies and when, in milliseconds.
 */
package local.mornimane.manhwavault.offline.host

data class HostHold(
    val reason: HoldReason,
    val atMs: Long,
)
