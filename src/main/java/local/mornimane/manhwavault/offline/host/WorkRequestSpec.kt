package local.mornimane.manhwavault.offline.host

/**
 * One transfer work request: its unique name, initial delay, network requirement, expedited flag,
 * backoff and enqueue policy.
 */
data class WorkRequestSpec(
    val workName: String,
    val delayMs: Long,
    val requireUnmetered: Boolean,
    val expedited: Boolean,
    val backoffDelayMs: Long,
    val policy: WorkPolicy,
)
