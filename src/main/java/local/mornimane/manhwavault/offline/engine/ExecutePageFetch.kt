package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome

/**
 * Ausfuehrungspfad: holt eine einzelne Seite ueber den Router des Kerns.
 */
internal suspend fun fetchExecutedPage(
    conductor: Conductor,
    pageJob: PageJob,
): PageOutcome = conductor.core.router.fetchPage(pageJob)
