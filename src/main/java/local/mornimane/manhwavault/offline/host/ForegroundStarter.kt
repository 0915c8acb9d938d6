package local.mornimane.manhwavault.offline.host

/**
 * Starts the foreground lease on demand and reports whether one is running.
 */
interface ForegroundStarter {
    val isRunning: Boolean
    /**
     * True when a lease is running or was just launched.
     */
    fun ensureStarted(): Boolean
}
