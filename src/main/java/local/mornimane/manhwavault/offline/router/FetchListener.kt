package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome

/**
 * Fetch callbacks. Each defaults to a no-op, so implementers override only what they need.
 */
interface FetchListener {
    /** An attempt to download the page failed. */
    fun onAttemptFailed(
        job: PageJob,
        failed: PageOutcome.Failed,
    ) {}

    /** A stall started a duplicate. */
    fun onDuplicateStarted(
        job: PageJob,
        verdict: StallVerdict,
    ) {}
}
