package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ServerManifest

/**
 * Laedt das Offline-Manifest der Serie, deren Abo geprueft wird ([PlannerAction.CheckSubscription]).
 */
internal suspend fun fetchSubscriptionManifest(
    conductor: Conductor,
    action: PlannerAction,
    variants: Boolean,
): ApiResult<ServerManifest> = conductor.core.api.offlineManifest(
    (action as PlannerAction.CheckSubscription).series.owner,
    action.series.seriesId,
    variants,
)
