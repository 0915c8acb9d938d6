package local.mornimane.manhwavault.offline.host

/**
 * Platform work access for the transfer and auto-update workers, with every query keyed by the
 * unique work name.
 */
interface WorkerPort {
    fun isPending(name: String): Boolean

    fun enqueue(spec: WorkRequestSpec)

    /** Registers or updates the periodic mv.offline.auto work. */
    fun ensurePeriodicAutoUpdates(periodHours: Int, flexHours: Int)

    fun cancelPeriodicAutoUpdates()
}
