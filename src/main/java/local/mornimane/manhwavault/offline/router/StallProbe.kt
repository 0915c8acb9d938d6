package local.mornimane.manhwavault.offline.router

/** Progress counters of an in-flight attempt, used to detect stalls. */
data class StallProbe(
    val elapsedMs: Long,
    val headersReceived: Boolean,
    val sinceProgressMs: Long,
    val bytesReceived: Long,
    val expectedBytes: Long?,
)
