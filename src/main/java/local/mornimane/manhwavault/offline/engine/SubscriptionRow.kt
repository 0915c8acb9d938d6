package local.mornimane.manhwavault.offline.engine

/** One active subscription row. */
data class SubscriptionRow(
    val owner: String,
    val seriesId: Long,
    val generation: Long,
    val favorite: Boolean,
    val autoUpdate: Boolean,
    val scope: String,
    val startChapterId: Long?,
    val knownDone: Set<Long>,
    val ownerRoot: String,
    val legacyRoot: Boolean,
    val seriesTitle: String,
    val lastCheckedAt: Long?,
)
