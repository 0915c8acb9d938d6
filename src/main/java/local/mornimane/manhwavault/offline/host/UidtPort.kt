package local.mornimane.manhwavault.offline.host

/**
 * Platform job access for Uidt jobs, with every query keyed by jobId.
 */
interface UidtPort {
    val isSupported: Boolean

    fun isRunning(jobId: Int): Boolean

    fun isPending(jobId: Int): Boolean

    /** Whether the pending job [jobId] requires an unmetered network, or null. */
    fun pendingRequiresUnmetered(jobId: Int): Boolean?

    fun schedule(request: UidtRequest): UidtScheduleResult
}
