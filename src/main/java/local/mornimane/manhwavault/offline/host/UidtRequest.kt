/*
 * Describes one job for UidtPort.schedule; the download-size estimate may be null.
 */
package local.mornimane.manhwavault.offline.host

data class UidtRequest(
    val jobId: Int,
    val requireUnmetered: Boolean,
    val estimatedDownloadBytes: Long?,
    val minimumChunkBytes: Long,
    val backoffMs: Long,
)
