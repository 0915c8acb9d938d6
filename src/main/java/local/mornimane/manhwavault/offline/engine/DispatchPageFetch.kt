package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome

/**
 * Dispatch path: fetches a single page through the core's router.
 */
internal suspend fun fetchDispatchedPage(
    conductor: Conductor,
    pageJob: PageJob,
): PageOutcome = conductor.core.router.fetchPage(pageJob)
