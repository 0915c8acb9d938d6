package local.mornimane.manhwavault.offline.engine

/** A subscription to create or update. */
data class SubscriptionSpec(
    val seriesId: Long,
    val generation: Long,
    val favorite: Boolean,
    val autoUpdate: Boolean,
    val scope: String,
    val startChapterId: Long?,
    val knownDone: Set<Long>,
    val ownerRoot: String,
    val legacyOwnerRoot: Boolean,
    val seriesTitle: String,
)
