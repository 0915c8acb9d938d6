package local.mornimane.manhwavault.offline.host

/**
 * The slice of `JobParameters` the service needs: identity, progress
 * reporting and finishing the job.
 */
interface UidtJobHandle {
    /**
     * Identifies the job and can be passed to UidtPort queries.
     */
    val jobId: Int
    fun showProgress(snapshotJson: String)

    /** Publish the lease's download-byte estimate. */
    fun reportEstimatedBytes(downloadBytes: Long)

    /**
     * Reports bytes actually downloaded, unlike the estimate above.
     */
    fun reportTransferredBytes(downloadBytes: Long)

    /** jobFinished(params, reschedule). */
    fun finish(reschedule: Boolean)
}
