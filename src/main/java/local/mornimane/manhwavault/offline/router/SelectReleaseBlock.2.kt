package local.mornimane.manhwavault.offline.router

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.selects.select

/** Waits for whichever of the enabled resolve/ready signals completes first. */
internal suspend fun selectReleaseBlock(
    waitPrimaryResolve: Boolean,
    primaryResolve: Deferred<ReaderSessions.TimedResolve>,
    pendingHedgeResolve: Deferred<ReaderSessions.TimedResolve>?,
    primaryReady: CompletableDeferred<Boolean>?,
    hedgeReady: CompletableDeferred<Boolean>?,
    onPrimaryResolved: suspend (ReaderSessions.TimedResolve) -> Unit,
    onHedgeResolved: suspend (ReaderSessions.TimedResolve) -> Unit,
): Unit = select<Unit> {
    // select favours the earliest listed clause, so a primary resolve beats the hedge when both
    // are done; only one handler runs per call.
    if (waitPrimaryResolve) primaryResolve.onAwait { resolved -> onPrimaryResolved(resolved) }
    if (pendingHedgeResolve != null) pendingHedgeResolve.onAwait { resolved -> onHedgeResolved(resolved) }
    if (primaryReady != null) primaryReady.onAwait { ready -> onPrimaryReady(ready) }
    if (hedgeReady != null) hedgeReady.onAwait { ready -> onHedgeReady(ready) }
}
