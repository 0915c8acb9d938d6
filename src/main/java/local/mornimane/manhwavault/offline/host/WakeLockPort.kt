package local.mornimane.manhwavault.offline.host

/**
 * The timeout releases the lock even if the handle is never closed.
 */
interface WakeLockPort {
    /**
     * Acquire a wake lock auto-released after [timeoutMs]; closing the handle
     * releases it.
     */
    fun acquire(timeoutMs: Long): AutoCloseable
}
