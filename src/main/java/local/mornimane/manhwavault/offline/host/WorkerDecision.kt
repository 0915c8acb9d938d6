package local.mornimane.manhwavault.offline.host

/**
 * Tells a worker run which result to report, which notice to show, when to retry, and whether to
 * queue a continuation.
 */
data class WorkerDecision(
    val result: WorkerResult,
    val notice: HostNotice,
    val retryAtMs: Long? = null,
    val requestContinuation: Boolean = false,
)
