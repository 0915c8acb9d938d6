package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.Deferred
import local.mornimane.manhwavault.offline.contracts.RunOutcome

/** Waits for the download run to finish and returns its outcome. */
internal suspend fun awaitRunOutcome(run: Deferred<RunOutcome>): RunOutcome =
    run.await()
