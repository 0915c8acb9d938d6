package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ServerManifest

/**
 * Loads the offline manifest of a job's series; `variants` controls whether variants are included.
 */
internal suspend fun fetchOfflineManifest(
    conductor: Conductor,
    job: JobRow,
    variants: Boolean,
): ApiResult<ServerManifest> = conductor.core.api.offlineManifest(job.owner, job.seriesId, variants)
