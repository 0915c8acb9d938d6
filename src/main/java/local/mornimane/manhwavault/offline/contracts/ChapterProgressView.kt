package local.mornimane.manhwavault.offline.contracts

/**
 * Per-chapter progress snapshot for the UI.
 */
data class ChapterProgressView(
    val attemptKey: String,
    val release: ReleaseRef,
    val family: String,
    val lane: Lane,
    val startedAtMs: Long,
    val pagesDone: Int,
    val pagesTotal: Int,
    val bytesDone: Long,
    val lastProgressAtMs: Long, // for stall detection
    val stallsLast30s: Int,     // stall events in the last 30 seconds
)
