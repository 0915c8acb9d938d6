/*
 * Groups the inputs for one offline series job, including owner, generation, class, scope,
 * network, cover, and maps of existing and repair entries keyed by Long ids.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork

/**
 * Being a data class, equality and copy() cover every property; startChapterId, coverUrl,
 * onlyChapterIds and primarySource may be null.
 */
data class JobSpec(
    val owner: String,
    val ownerRoot: String,
    val legacyOwnerRoot: Boolean,
    val seriesId: Long,
    val generation: Long,
    val jobClass: JobClass,
    val scope: String,
    val startChapterId: Long?,
    val network: JobNetwork,
    val seriesTitle: String,
    val coverUrl: String?,
    val coverHeaders: Map<String, String>,
    val knownDone: Set<Long>,
    val existing: Map<Long, ExistingChapter>,
    val repair: Map<Long, RepairChapter>,
    val onlyChapterIds: Set<Long>?,
    val primarySource: String?,
    val requestedAt: String,
)
