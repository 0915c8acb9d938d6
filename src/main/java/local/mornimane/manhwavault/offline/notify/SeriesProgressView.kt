package local.mornimane.manhwavault.offline.notify

/** Per-series progress entry of a snapshot. */
data class SeriesProgressView(
    val seriesId: Long,
    /** Series state; "queued" when the snapshot has none. */
    val state: String,
    val committedChapters: Int,
    val totalChapters: Int,
    val pagesDone: Long,
    val pagesTotalEstimate: Long,
    val sources: List<String>,
    val nextRetryAtMs: Long?,
    val message: String?,
    /** Series title and active-chapter label; null when missing or blank. */
    val seriesTitle: String?,
    val activeChapterLabel: String?,
    val awaitingSourceChapters: Int,
)
