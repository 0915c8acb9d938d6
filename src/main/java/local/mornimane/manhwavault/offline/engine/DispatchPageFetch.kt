package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome

/**
 * Dispatch-Pfad: holt eine einzelne Seite ueber den Router des Kerns.
 */
internal suspend fun fetchDispatchedPage(
    conductor: Conductor,
    pageJob: PageJob,
): PageOutcome = conductor.core.router.fetchPage(pageJob)
