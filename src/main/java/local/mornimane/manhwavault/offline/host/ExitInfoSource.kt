package local.mornimane.manhwavault.offline.host

/**
 * Source of the process's recent exit records, injected so [ExitReasonMonitor]
 * can be tested.
 */
fun interface ExitInfoSource {
    /**
     * Recent exit records of this process. May throw, in which case
     * [ExitReasonMonitor] skips the evaluation and leaves the state unchanged.
     */
    fun recentExits(): List<ExitRecord>
}
