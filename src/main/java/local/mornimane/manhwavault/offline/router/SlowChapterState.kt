package local.mornimane.manhwavault.offline.router

/** The outcome of one slow-chapter check. */
data class SlowChapterState(
    /** Since when this chapter resolved slowly; null while healthy. */
    val slowSinceMs: Long?,
    /** Whether the caller should report the event now. */
    val fire: Boolean,
)
