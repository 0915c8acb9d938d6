package local.mornimane.manhwavault.offline.router

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import java.util.concurrent.ConcurrentHashMap

class ReaderSessions(
    private val routing: ReaderRouting,
    private val clock: Clock,
    private val scope: CoroutineScope,
) {
    private val sessions = ConcurrentHashMap<String, Session>()

    /** Resolves a primary release, starts a hedged resolve when the primary fails or
     *  stalls, and establishes whichever release is picked within the select budget. */
    private suspend fun selectRelease(session: Session): ReaderSessionView {
        val params = session.params
        // A caller's maxSelectMs counts only when positive; null, zero or negative falls back to
        // the policy budget.
        val budget = params.maxSelectMs?.takeIf { it > 0 } ?: policy.hedge.readerMaxSelectMs
        val selection = routing.readerSelection(params.owner, params.seriesId, params.chapterId,
            params.excludeReleases, emptyList(), routing.sourceMode())
        // An explicit preferRelease replaces the routing choice, keeping only the caller's
        // excludes.
        val baseChoice = if (params.preferRelease != null) {
            SourceChoice(params.preferRelease, null, false, params.excludeReleases, emptySet(), false)
        } else {
            selection.choice.copy(excludeReleases = selection.choice.excludeReleases + params.excludeReleases)
        }
        val preferSrc = baseChoice.preferSource ?: selection.winner?.source
        // Every ranked source except the preferred one is handed to the primary resolve as a hedge
        // candidate.
        val hedgeSources = selection.ranked.map { it.source }.filter { it != preferSrc }

        val primary = session.scope.async { timedResolve(session, baseChoice, hedgeSources) }
        var hedge: Deferred<TimedResolve>? = null
        var primaryRun: ReleaseRun? = null
        var hedgeRun: ReleaseRun? = null
        var resolveFailure: ApiResult.Failed? = null
        var hedgeFailure: ApiResult.Failed? = null
        var primaryResolvedAtMs = 0L
        var primaryResolveMs = 0L
        var hedgeStarted = false

        // Starts the hedged resolve at most once, steering it away from the primary's source.
        suspend fun startHedge(reason: String) {
            if (hedgeStarted) return
            hedgeStarted = true
            // The select callbacks write primaryRun under the mutex, so it is read under it too;
            // the hedge selection then avoids the primary's source.
            val primarySource = session.mutex.withLock { primaryRun?.source }
            val hedgeChoice = routing.readerSelection(params.owner, params.seriesId, params.chapterId,
                params.excludeReleases, listOfNotNull(primarySource), routing.sourceMode()).choice
            hedge = session.scope.async { timedResolve(session, hedgeChoice, emptyList()) }
        }

        while (true) {
            val now = clock.elapsedMs()
            val elapsed = now - session.openedAtMs
            // Readiness is refreshed and page counts are snapshotted together under the lock, so
            // both candidates reflect one moment.
            val (pickPrimary, pickHedge) = session.mutex.withLock {
                fun candidate(role: SelectRole, run: ReleaseRun?): SelectCandidate =
                    SelectCandidate(role, run?.readyState, run?.storedCount() ?: 0)
                primaryRun?.updateReady()
                hedgeRun?.updateReady()
                candidate(SelectRole.PRIMARY, primaryRun) to candidate(SelectRole.HEDGE, hedgeRun)
            }
            // The hedge competes only after it has been started.
            val candidates = if (hedge != null) listOf(pickPrimary, pickHedge) else listOf(pickPrimary)
            when (ReaderRules.selectWinner(candidates, elapsed, budget)) {
                SelectRole.PRIMARY -> return establish(session, primaryRun!!, hedgeRun)
                SelectRole.HEDGE -> return establish(session, hedgeRun!!, primaryRun)
                null -> {}
            }

            // A readyState of false means failed; null means not yet decided.
            val primaryFailed = resolveFailure != null || primaryRun?.readyState == false
            if (primaryFailed && !hedgeStarted) {
                startHedge("failure")
            }
            val hedgePending = hedge != null && hedgeRun == null && hedgeFailure == null
            // With no hedge started, or a hedge resolve that failed, this side counts as failed.
            val hedgeFailed = if (hedge != null && hedgeFailure == null) hedgeRun?.readyState == false else true
            if (primaryFailed && hedgeFailed && !hedgePending) {
                // Both sides are out: open whichever release already stored the most pages.
                val best = listOfNotNull(primaryRun, hedgeRun)
                    .maxByOrNull { session.mutex.withLock { it.storedCount() } }
                if (best == null) {
                    val failure = resolveFailure ?: hedgeFailure
                    throw RouterFailure(failure?.errorClass ?: ErrorClass.HOST_TRANSIENT,
                        failure?.message ?: "no release could be opened")
                }
                val loserRun = listOfNotNull(primaryRun, hedgeRun).firstOrNull { it !== best }
                return establish(session, best, loserRun)
            }

            // Wait no longer than the remaining budget, or until the primary counts as stalled.
            var waitMs = if (elapsed < budget && (primaryRun != null || hedgeRun != null)) {
                budget - elapsed
            } else {
                Long.MAX_VALUE
            }
            val stallAt = primaryResolvedAtMs + policy.hedge.readerSelectStallMs
            // The stall deadline only shortens the wait while no hedge has started.
            if (primaryRun != null && !hedgeStarted && stallAt > now) {
                waitMs = minOf(waitMs, stallAt - now)
            }
            val timeout = if (waitMs == Long.MAX_VALUE) null else waitMs
            // Completed deferreds are left out, because onAwait on them would fire at once and the
            // loop would spin.
            val primaryReady = primaryRun?.ready?.takeIf { !it.isCompleted }
            val hedgeReady = hedgeRun?.ready?.takeIf { !it.isCompleted }
            val awaitPrimary = primaryRun == null && resolveFailure == null
            val awaitHedge = hedge?.takeIf { hedgeRun == null && hedgeFailure == null }

            // Waits for whichever pending resolve or first-page readiness finishes first.
            val block: suspend () -> Unit = {
                select<Unit> {
                    if (awaitPrimary) {
                        primary.onAwait { resolved ->
                            session.mutex.withLock {
                                primaryResolveMs = resolved.elapsedMs
                                primaryResolvedAtMs = clock.elapsedMs()
                                primaryRun = resolved.run
                                resolveFailure = resolved.failure
                            }
                        }
                    }
                    awaitHedge?.onAwait { resolved ->
                        session.mutex.withLock {
                            hedgeRun = resolved.run
                            hedgeFailure = resolved.failure
                        }
                    }
                    primaryReady?.onAwait { }
                    hedgeReady?.onAwait { }
                }
            }

            // If nothing is pending and there is no deadline, the first available run is opened,
            // primary first. With a deadline, sleep until it so the loop re-evaluates.
            if (!awaitPrimary && awaitHedge == null && primaryReady == null && hedgeReady == null) {
                if (timeout == null) {
                    val fallback = listOfNotNull(primaryRun, hedgeRun).firstOrNull()
                        ?: throw RouterFailure(ErrorClass.HOST_TRANSIENT, "no release")
                    val fallbackLoser = listOfNotNull(primaryRun, hedgeRun).firstOrNull { it !== fallback }
                    return establish(session, fallback, fallbackLoser)
                }
                delay(timeout)
            } else if (timeout == null) {
                block()
            } else {
                // A timeout changes no state; the next pass re-checks selectWinner with the larger
                // elapsed time.
                withTimeoutOrNull(timeout) { block() }
            }

            val resolvedRun = primaryRun
            if (resolvedRun != null && !hedgeStarted) {
                val stored = session.mutex.withLock { resolvedRun.isStored(0) }
                if (ReaderRules.shouldSelectHedge(primaryResolveMs, clock.elapsedMs() - primaryResolvedAtMs,
                        stored, policy)) {
                    startHedge(
                        if (primaryResolveMs > policy.hedge.readerResolveAfterMs) "slow-resolve" else "page-0-stall"
                    )
                }
            }
        }
    }
}
