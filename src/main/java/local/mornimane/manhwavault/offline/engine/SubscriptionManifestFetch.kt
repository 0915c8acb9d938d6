package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ServerManifest

/**
 * Loads the offline manifest of the series whose subscription is checked ([PlannerAction.CheckSubscription]).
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
