/*
 * Bundles one finish decision: a reschedule flag, an optional retry time, and the notice to post.
 */
package local.mornimane.manhwavault.offline.host

data class UidtFinish(val reschedule: Boolean, val retryAtMs: Long?, val notice: HostNotice)
