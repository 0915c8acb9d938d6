package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome

/**
 * Entry point for page work; all retry handling belongs to fetchWithRetries.
 */
internal suspend fun PageFetcher.fetchWork(job: PageJob): PageOutcome =
    fetchWithRetries(job)
