package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.Deferred
import local.mornimane.manhwavault.offline.contracts.RunOutcome

/** 等待下載主流程結束並回傳其結果。 */
internal suspend fun awaitRunOutcome(run: Deferred<RunOutcome>): RunOutcome =
    run.await()
