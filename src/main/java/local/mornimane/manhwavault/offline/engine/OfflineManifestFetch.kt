package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ServerManifest

/**
 * Laedt das Offline-Manifest der Serie eines Jobs; `variants` steuert, ob Varianten mitgeliefert werden.
 */
internal suspend fun fetchOfflineManifest(
    conductor: Conductor,
    job: JobRow,
    variants: Boolean,
): ApiResult<ServerManifest> = conductor.core.api.offlineManifest(job.owner, job.seriesId, variants)
