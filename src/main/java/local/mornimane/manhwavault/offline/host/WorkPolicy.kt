package local.mornimane.manhwavault.offline.host

/**
 * WorkManager enqueue policy. `APPEND_AFTER_RUNNING` runs after the current
 * occupant.
 */
enum class WorkPolicy {
    /**
     * Leaves any existing work in place and drops the new request.
     */
    KEEP,
    APPEND_AFTER_RUNNING,
}
