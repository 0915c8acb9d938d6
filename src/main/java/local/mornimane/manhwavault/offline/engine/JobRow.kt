package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork

/**
 * A series job as the engine sees it: scheduler-facing fields (deficit, ownerRoot, …) and
 * the row hints in one flat record.
 */
data class JobRow(
    val owner: String,
    val seriesId: Long,
    val generation: Long,
    val jobClass: JobClass,
    val scope: String,
    val startChapterId: Long?,
    val network: JobNetwork,
    val state: JobState,
    val pausedReason: PauseReason?,
    val seriesTitle: String,
    val ownerRoot: String,
    val legacyRoot: Boolean,
    val coverUrl: String?,
    /** The request headers for fetching the cover. */
    val coverHeaders: Map<String, String>,
    val primarySource: String?,
    val deficit: Double,
    val lastServedAt: Long,
    val manifestCheckedAt: Long?,
    val createdAt: Long,
    val updatedAt: Long,
    // Row hints.
    val knownDone: Set<Long>,
    val onlyChapterIds: Set<Long>?,
    val requestedAt: String,
    val coverState: String?,
    val message: String?,
    val manifestDue: Boolean,
    val lastSeriesState: String?,
) {
    /**
     * Identity is owner plus seriesId only, so rows differing in generation or state share a key.
     * Being a body getter, it is rebuilt on each read and left out of the data class equals,
     * hashCode and copy.
     */
    val key get() = SeriesKey(owner, seriesId)
}
