package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome

/**
 * Callback del fetch. Default no-op: chi implementa sovrascrive solo ciò che gli serve.
 */
interface FetchListener {
    /** Un tentativo di scaricare la pagina è fallito. */
    fun onAttemptFailed(
        job: PageJob,
        failed: PageOutcome.Failed,
    ) {}

    /** Lo stallo ha innescato un duplicato. */
    fun onDuplicateStarted(
        job: PageJob,
        verdict: StallVerdict,
    ) {}
}
