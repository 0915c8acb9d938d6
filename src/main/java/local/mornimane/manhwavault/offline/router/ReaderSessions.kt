/*
 * Opens reader sessions for one chapter and serves their pages from a pinned cache directory per
 * release. open creates a Session with its own supervisor scope and registers it under the
 * caller's request id. selectRelease races a primary resolve against an optional hedged resolve,
 * and ReaderRules picks the release run that the session is established on within a time budget.
 * Page fetches go through routing.fetch, and their outcomes come back under the session mutex in
 * onOutcomeLocked, which emits PageReady or hands failures to recover. recover tries a one-time
 * same-page-count override per slot, then an automatic switch, a degraded suggestion or a plain
 * failure, and watchSlowChapter makes the same choice when pages arrive too slowly.
 */
package local.mornimane.manhwavault.offline.router

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import local.mornimane.manhwavault.offline.contracts.SourceMode

/**
 * Reader sessions. open registers a session and picks the source;
 * cancelOpen closes a session that is still opening.
 */
class ReaderSessions(
    private val routing: ReaderRouting,
    private val cache: ReaderCache,
    private val clock: Clock,
    private val scope: CoroutineScope,
    private val emit: (ReaderEvent) -> Unit,
    private val logger: RouterLogger = RouterLogger.NONE,
) {

    /**
     * Established sessions keyed by session id. Only establish adds to this map and closeSession
     * removes from it, so setWindow, retryPage, switchRelease and close cannot reach a session
     * that is still selecting its release.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * Sessions still inside open, keyed by the caller's request id rather than the session id.
     * cancelOpen and clearOwner use this map to close a session before it is established.
     */
    private val opening = ConcurrentHashMap<String, Session>()

    /**
     * Read through routing on every access, so each use sees whatever routing.policy returns at
     * that moment.
     */
    private val policy: OfflinePolicy
        get() = routing.policy

    /**
     * Returns the view of the established session or throws. On any failure, including
     * cancellation, the session is closed before the exception is rethrown.
     */
    suspend fun open(requestId: String, params: ReaderOpenParams): ReaderSessionView {
        val session = Session(UUID.randomUUID().toString(), params)
        // The entry is stored before awaiting so that a concurrent cancelOpen with the same
        // request id can find and close the session.
        opening[requestId] = session
        return try {
            // Selection runs inside the session's own scope. closeSession cancels that scope's
            // job, which makes this await throw, and the catch below then handles it.
            session.scope.async { selectRelease(session) }.await()
        } catch (t: Throwable) {
            // Closing here unpins every run directory the failed selection started and cancels its
            // remaining page fetches.
            closeSession(session)
            throw t
        } finally {
            // The request id is removed in every case. After open returns, cancelOpen has no
            // effect and close must be used instead.
            opening.remove(requestId)
        }
    }

    /**
     * Does nothing when open has already returned, or when no open is in progress for this request
     * id.
     */
    fun cancelOpen(requestId: String) {
        opening.remove(requestId)?.let { closeSession(it) }
    }

    /** Timed resolve: the time counts from the last call of the routing.resolve callback. */
    private suspend fun timedResolve(
        session: Session,
        choice: SourceChoice,
        hedgeCandidates: List<String>,
    ): TimedResolve {
        // Reassigned by each callback, so the duration covers only the tail of the call. For
        // example, a callback at 300 ms and a return at 1000 ms give 700 ms; with no callback at
        // all, the whole call is measured.
        var start = clock.elapsedMs()
        val result = with(session.params) {
            routing.resolve(owner, seriesId, chapterId, choice, hedgeCandidates) {
                start = clock.elapsedMs()
            }
        }
        return TimedResolve(result, clock.elapsedMs() - start)
    }

    /** Resolves a primary release, starts a hedged resolve when the primary fails or
     *  stalls, and establishes whichever release is picked within the select budget. */
    private suspend fun selectRelease(session: Session): ReaderSessionView {
        val params = session.params
        // A caller-supplied budget counts only when it is positive; null, 0 or a negative value
        // fall back to policy.hedge.readerMaxSelectMs.
        val budget = params.maxSelectMs?.takeIf { it > 0 } ?: policy.hedge.readerMaxSelectMs
        // Ranks the chapter's sources with the current source mode, no extra alternatives, and the
        // caller's excluded releases.
        val selection = routing.readerSelection(params.owner, params.seriesId, params.chapterId,
            params.excludeReleases, emptyList(), routing.sourceMode())
        // A caller-preferred release bypasses the ranked choice and asks for that release
        // directly, keeping the caller's exclusions. Otherwise the ranked choice is used, with the
        // caller's exclusions merged into its own.
        val baseChoice = if (params.preferRelease != null) {
            SourceChoice(params.preferRelease, null, false, params.excludeReleases, emptySet(), false)
        } else {
            selection.choice.copy(excludeReleases = selection.choice.excludeReleases + params.excludeReleases)
        }
        // The primary's expected source: the choice's preferred source, or else the selection
        // winner. It is used only to keep that source out of the hedge candidates.
        val preferSrc = baseChoice.preferSource ?: selection.winner?.source
        // Ranked sources minus the primary's expected source, in ranking order. They are passed to
        // the primary resolve as hedge candidates.
        val hedgeSources = selection.ranked.map { it.source }.filter { it != preferSrc }

        // The primary resolve starts at once. The loop below only reads its result through select.
        val primary = session.scope.async { timedResolve(session, baseChoice, hedgeSources) }
        // These locals are changed only by this coroutine, including inside the select handlers,
        // which run in it. A null hedge means there is no hedge candidate at all.
        var hedge: Deferred<TimedResolve>? = null
        var primaryRun: ReleaseRun? = null
        var hedgeRun: ReleaseRun? = null
        var resolveFailure: ApiResult.Failed? = null
        var hedgeFailure: ApiResult.Failed? = null
        // Elapsed-clock time when the primary run was started. It is the base for the stall
        // deadline and for the page-0 stall check.
        var primaryResolvedAtMs = 0L
        var primaryResolveMs = 0L
        var hedgeStarted = false

        // Starts the hedged resolve at most once, steering it away from the primary's source.
        suspend fun startHedge(reason: String) {
            if (hedgeStarted) return
            // The flag is set before a choice is sought, so when selectHedgeChoice finds nothing
            // the hedge is not tried again and hedge stays null.
            hedgeStarted = true
            // The primary's resolved chapter, or null when the primary has not resolved; the hedge
            // choice steers away from it.
            val avoid = primaryRun?.resolved
            val chosen = selectHedgeChoice(session, avoid) ?: return
            logger.info("reader select hedge ($reason) for chapter ${params.chapterId}")
            hedge = session.scope.async { runHedge(session, chosen) }
        }

        // Each pass re-reads readiness, lets ReaderRules pick a winner, checks whether both sides
        // have failed, and otherwise waits for the next event or deadline.
        while (true) {
            val now = clock.elapsedMs()
            val elapsed = now - session.openedAtMs
            // Readiness is refreshed under the lock because onOutcomeLocked changes stored and
            // failed pages under the same lock.
            val (pickPrimary, pickHedge) = session.mutex.withLock {
                fun candidate(role: SelectRole, run: ReleaseRun?): SelectCandidate =
                    selectReleaseCandidate(role, run)
                primaryRun?.updateReady()
                hedgeRun?.updateReady()
                candidate(SelectRole.PRIMARY, primaryRun) to candidate(SelectRole.HEDGE, hedgeRun)
            }
            // The hedge competes only once a hedge resolve has actually been started.
            val candidates = if (hedge != null) listOf(pickPrimary, pickHedge) else listOf(pickPrimary)
            // selectWinner weighs the candidates against elapsed time and the budget; null means
            // to keep waiting. The other run, if any, is passed as the loser so its jobs are
            // settled after the grace period.
            when (ReaderRules.selectWinner(candidates, elapsed, budget)) {
                SelectRole.PRIMARY -> return establish(session, primaryRun!!, hedgeRun)
                SelectRole.HEDGE -> return establish(session, hedgeRun!!, primaryRun)
                null -> {}
            }

            // The primary has failed when its resolve failed, or when its run can no longer become
            // ready because page 0 or 1 failed.
            val primaryFailed = resolveFailure != null || primaryRun?.readyState == false
            if (primaryFailed && !hedgeStarted) {
                startHedge("failure")
            }
            // The hedge is pending while its resolve is running and has produced neither a run nor
            // a failure.
            val hedgePending = hedge != null && hedgeRun == null && hedgeFailure == null
            // Counts as failed when there is no hedge or its resolve failed; a hedge run counts as
            // failed only when its readiness completed false. So with a failed primary and no
            // hedge choice, the loop gives up at once.
            val hedgeFailed = if (hedge != null && hedgeFailure == null) hedgeRun?.readyState == false else true
            if (primaryFailed && hedgeFailed && !hedgePending) {
                // Both sides are out: open whichever release already stored the most pages.
                val best = listOfNotNull(primaryRun, hedgeRun)
                    .maxByOrNull { session.mutex.withLock { it.storedCount() } }
                // Neither side produced a run, so the primary's resolve failure is reported in
                // preference to the hedge's, with HOST_TRANSIENT used when neither carries one.
                if (best == null) {
                    val failure = resolveFailure ?: hedgeFailure
                    throw RouterFailure(failure?.errorClass ?: ErrorClass.HOST_TRANSIENT,
                        failure?.message ?: "no release could be opened")
                }
                // The other run, if both exist, becomes the loser.
                val loserRun = listOfNotNull(primaryRun, hedgeRun).firstOrNull { it !== best }
                return establish(session, best, loserRun)
            }

            // Wait no longer than the remaining budget, or until the primary counts as stalled.
            var waitMs = if (elapsed < budget && (primaryRun != null || hedgeRun != null)) {
                // With budget 3000 ms, elapsed 1200 ms and a run present, the wait is 1800 ms.
                // Once the budget is spent, or no run exists yet, only events end the wait.
                budget - elapsed
            } else {
                Long.MAX_VALUE
            }
            // For example, a primary run started at 5000 ms with a 1500 ms stall limit gives 6500
            // ms; at now = 6000 ms the wait is cut to 500 ms so the stall check below runs on
            // time.
            val stallAt = primaryResolvedAtMs + policy.hedge.readerSelectStallMs
            if (primaryRun != null && !hedgeStarted && stallAt > now) {
                waitMs = minOf(waitMs, stallAt - now)
            }
            // Long.MAX_VALUE stands for an unbounded wait.
            val timeout = if (waitMs == Long.MAX_VALUE) null else waitMs
            // Only incomplete readiness deferreds are awaited, since a completed one would end
            // every select at once and make the loop spin.
            val primaryReady = primaryRun?.ready?.takeIf { !it.isCompleted }
            val hedgeReady = hedgeRun?.ready?.takeIf { !it.isCompleted }
            // The primary deferred is awaited only until it has produced a run or a failure, and
            // never again after that.
            val awaitPrimary = primaryRun == null && resolveFailure == null
            val awaitHedge = hedge?.takeIf { hedgeRun == null && hedgeFailure == null }

            // Waits for whichever pending resolve or first-page readiness finishes first.
            val block: suspend () -> Unit = {
                select<Unit> {
                    // The handlers run outside the session lock, because startRun takes it.
                    if (awaitPrimary) {
                        // Starting the run prefetches pages 0 to 2. The resolve time and start
                        // time recorded here feed the stall and slow-resolve checks.
                        primary.onAwait { resolve ->
                            when (val resolved = resolve.result) {
                                is ApiResult.Ok -> {
                                    primaryRun = startRun(session, resolved.value, 0..2)
                                    primaryResolveMs = resolve.durationMs
                                    primaryResolvedAtMs = clock.elapsedMs()
                                }
                                is ApiResult.Failed -> resolveFailure = resolved
                            }
                        }
                    }
                    awaitHedge?.onAwait { resolve ->
                        when (val resolved = resolve.result) {
                            is ApiResult.Ok -> {
                                val primaryNow = primaryRun
                                // A hedge that lands on the primary's own release is recorded as a
                                // permanent failure, so no second run is started on the same
                                // release. When the primary has no run yet, this check does not
                                // apply.
                                if (primaryNow != null && resolved.value.release.chapterId == primaryNow.id) {
                                    hedgeFailure =
                                        ApiResult.Failed(
                                            ErrorClass.RELEASE_PERMANENT,
                                            null,
                                            "same-release",
                                            null,
                                            "the hedge resolved the same release")
                                } else {
                                    // The hedge run also prefetches pages 0 to 2. When the release
                                    // already has a run, startRun joins it instead.
                                    hedgeRun = startRun(session, resolved.value, 0..2)
                                }
                            }
                            is ApiResult.Failed -> hedgeFailure = resolved
                        }
                    }
                    // Readiness completions only wake the loop; their result is read back as
                    // readyState on the next pass.
                    primaryReady?.onAwait { }
                    hedgeReady?.onAwait { }
                }
            }

            // Nothing is left to wait on. With no deadline either, the session opens on whichever
            // run exists, the primary before the hedge, and fails when there is none.
            if (!awaitPrimary && awaitHedge == null && primaryReady == null && hedgeReady == null) {
                if (timeout == null) {
                    val fallback = listOfNotNull(primaryRun, hedgeRun).firstOrNull()
                        ?: throw RouterFailure(ErrorClass.HOST_TRANSIENT, "no release")
                    val fallbackLoser = listOfNotNull(primaryRun, hedgeRun).firstOrNull { it !== fallback }
                    return establish(session, fallback, fallbackLoser)
                }
                // Sleeps until the budget ends or the stall deadline passes, then re-evaluates.
                delay(timeout)
            } else if (timeout == null) {
                block()
            } else {
                // A timeout returns null and the loop simply continues. Any handler that fired has
                // already updated the locals.
                withTimeoutOrNull(timeout) { block() }
            }

            // After each wait, an unhedged primary is checked for a slow resolve or a page 0 that
            // is still missing. shouldSelectHedge gets the resolve duration, the time since the
            // run started, and whether page 0 is stored.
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

    /**
     * Called with the session lock held. A null run gives an unresolved candidate with zero stored
     * pages that is not ready.
     */
    private fun selectReleaseCandidate(role: SelectRole, run: ReleaseRun?) =
        SelectCandidate(
            role = role,
            resolved = run != null,
            storedCount = run?.storedCount() ?: 0,
            ready = run != null && ReaderRules.releaseReady(run.pageCount, run::isStored),
        )

    /**
     * Chooses the hedge source: with steering, the first FASTEST-ranked entry that is not on
     * the primary's page family, not a MangaDex host when the primary is one, and not the
     * primary's own source without a release. Without steering, a choice that only excludes
     * the primary's source.
     */
    private suspend fun selectHedgeChoice(
        session: Session,
        primary: ResolvedChapter?,
    ): SourceChoice? = run {
        val params = session.params
        // The primary's own release is added to the caller's exclusions.
        val excluded =
            params.excludeReleases + setOfNotNull(primary?.release?.chapterId)
        // The host family of the primary's first page URL, used to keep the hedge on a different
        // family.
        val primaryFamily = primary?.let { routing.familyOfUrl(it.pages.first()) }
        // True only when routing.isMangadex reports the primary's source and family; the hedge
        // then skips every entry that the same check matches.
        val avoidMangadex = primary != null && primaryFamily != null &&
            routing.isMangadex(primary.release.source, primaryFamily)
        when {
            routing.steering() -> {
                val selection =
                    routing.readerSelection(
                        params.owner,
                        params.seriesId,
                        params.chapterId,
                        excluded,
                        primary?.alternatives ?: emptyList(),
                        SourceMode.FASTEST,
                    )
                // The same source is allowed again only with a concrete release id, so the hedge
                // pins a different release of it.
                val pick = selection.ranked.firstOrNull { scored ->
                    val family = scored.family
                    family != primaryFamily &&
                        !(avoidMangadex && routing.isMangadex(scored.source, family)) &&
                        (primary == null ||
                            scored.source != primary.release.source ||
                            scored.releaseId != null)
                }
                // A pick with a release id pins that release; otherwise it pins the pick's source.
                // No match gives null, and then no hedge is started.
                pick?.let { scored ->
                    SourceChoice(
                        scored.releaseId,
                        if (scored.releaseId == null) scored.source else null,
                        true,
                        excluded,
                        emptySet(),
                        false,
                    )
                }
            }
            // Without steering, the hedge needs a primary and only excludes its source. With
            // neither steering nor a primary there is no hedge.
            primary != null ->
                SourceChoice(
                    null,
                    null,
                    false,
                    excluded,
                    setOf(primary.release.source),
                    false,
                )
            else -> null
        }
    }

    /** Starts (or joins) the per-release run for a resolved chapter under the session lock. */
    private suspend fun startRun(
        session: Session,
        resolved: ResolvedChapter,
        prefetch: IntRange?,
    ): ReleaseRun = session.mutex.withLock {
        // Takes the session lock itself, so callers must not already hold it.
        startRunLocked(session, resolved, prefetch)
    }

    private fun startRunLocked(
        session: Session,
        resolved: ResolvedChapter,
        prefetch: IntRange?,
    ): ReleaseRun {
        // The resolution is recorded even when an existing run is joined, so alternative and
        // override lookups can see it.
        session.resolved.put(resolved.release.chapterId, resolved)
        // Join an existing run for this release.
        val joined = session.runs[resolved.release.chapterId]
        // Joining fetches only those prefetch pages that are in range and not stored yet, each
        // with its index as priority; launchFetch ignores pages already in flight.
        if (joined != null) {
            prefetch?.forEach { index ->
                if (index < joined.pageCount && !joined.isStored(index)) {
                    launchFetch(session, joined, index, index.toLong())
                }
            }
            return joined
        }
        // One directory per owner, chapter and release. It is pinned once per created run, and
        // closeSession unpins each run once; a joined run is not pinned again.
        val dir = cache.chapterDir(session.params.owner, session.params.chapterId, resolved.release.chapterId)
        cache.pin(dir)
        val run = ReleaseRun(
            resolved = resolved,
            dir = dir,
            attemptKey = "reader:${session.id}:${resolved.release.chapterId}",
        )
        // Seed from pages already on disk whose image header can be read.
        for ((index, file) in cache.storedPages(dir)) {
            // Files whose index lies beyond the release's page count are ignored.
            if (index < run.pageCount) {
                // A header that cannot be read, or that throws, leaves the page unstored, so it is
                // fetched again.
                val header = try {
                    ImageHeaderSniffer.sniff(
                        PageIntegrity.readHead(file, policy.transfer.sniffPrefixBytes.toInt()),
                    )
                } catch (e: Exception) {
                    null
                }
                // Only pages with a readable header are seeded, and they keep the width and height
                // from that header.
                if (header != null) run.stored[index] = StoredPage(file, header.width, header.height)
            }
        }
        // Runs are keyed by release id, which is what the join lookup above relies on.
        session.runs[run.id] = run
        // A release already complete on disk can become ready right away, letting selection pick
        // it without any fetch.
        run.updateReady()

        prefetch?.forEach { index ->
            if (index < run.pageCount && !run.isStored(index)) {
                launchFetch(session, run, index, index.toLong())
            }
        }
        return run
    }

    /** Launch (or no-op while one is in flight) one page fetch for a run. */
    private fun launchFetch(session: Session, run: ReleaseRun, index: Int, priority: Long) {
        // A closed session starts no fetches.
        if (session.closed) return
        val existing = run.jobs[index]
        // An active job for the slot means the page is already in flight, so nothing new is
        // launched.
        if (existing != null && existing.isActive) return
        // The previous failure is cleared so that readiness checks and establish do not act on a
        // stale outcome.
        run.failed.remove(index)
        run.jobs[index] = session.scope.launch {
            fetchPage(session, run, index, priority)
        }
    }

    /** Sink for one page outcome; called with the session lock held. */
    private fun onOutcomeLocked(
        session: Session,
        run: ReleaseRun,
        index: Int,
        outcome: PageOutcome,
    ) {
        // The finished job is dropped before the closed check, so the slot's job entry is cleared
        // even after close.
        run.jobs.remove(index)
        if (session.closed) return
        when (outcome) {
            is PageOutcome.Stored -> {
                // The page file lives in the run's directory under the name the fetch reported.
                val page = StoredPage(File(run.dir, outcome.fileName), outcome.width, outcome.height)
                run.stored[index] = page
                cache.onStored(run.dir, outcome.bytes)
                run.updateReady()
                // Before the session is established, outcomes are only recorded; establish later
                // handles the recorded failures.
                if (!session.established) return
                val override = session.overrides[index]
                // A page of the current run is shown only when no override owns the slot. Such a
                // PageReady carries no release, while override pages carry theirs.
                if (run === session.current && override == null) {
                    session.failedSlots.remove(index)
                    emit(ReaderEvent.PageReady(session.id, index, page.uri, page.width, page.height))
                } else if (override != null && override.first === run && override.second == null) {
                    // An override slot waiting on this run is filled by it.
                    session.overrides[index] = run to page
                    session.failedSlots.remove(index)
                    emit(
                        ReaderEvent.PageReady(
                            session.id,
                            index,
                            page.uri,
                            page.width,
                            page.height,
                            run.resolved.release,
                        ),
                    )
                }
                // Pages from any other run are only stored.
            }
            is PageOutcome.Failed -> {
                // Cancelled fetches are not recorded as failures, so the page can be fetched again
                // once it is back in the window.
                if (outcome.errorClass == ErrorClass.CANCELLED) return
                run.failed[index] = outcome
                run.updateReady()
                if (!session.established) return
                // A failure on the current run, or on the run an override slot waits on,
                // goes to failure handling.
                val override = session.overrides[index]
                // Failures from any other run are only recorded on that run and count toward its
                // readiness.
                when {
                    run === session.current && override == null ->
                        handleFailureLocked(session, index, outcome)
                    override != null && override.first === run && override.second == null -> {
                        // The override is dropped so the slot shows as failed. overrideTried still
                        // holds the slot, so recover skips the override path for it.
                        session.overrides.remove(index)
                        handleFailureLocked(session, index, outcome)
                    }
                }
            }
        }
    }

    /**
     * Establishes a session on its winning run: makes it current, registers the session,
     * handles the run's known failures, applies the window and returns the view. The losing
     * run, if any, is handed off in the background and the slow-chapter watch is started.
     */
    private suspend fun establish(
        session: Session,
        winner: ReleaseRun,
        loser: ReleaseRun?,
    ): ReaderSessionView {
        val view = session.mutex.withLock {
            // A session closed during selection is not registered; open's catch then closes it and
            // rethrows.
            if (session.closed) throw CancellationException("reader session closed")
            session.current = winner
            session.established = true
            // Only from here can setWindow, retryPage, switchRelease and close find the session by
            // id.
            sessions[session.id] = session
            // Failures already recorded on the winning run are handled now.
            for ((index, outcome) in winner.failed) handleFailureLocked(session, index, outcome)
            // Starts the window's fetches on the winner; before this, only the prefetch of pages 0
            // to 2 ran.
            applyWindowLocked(session)
            viewLocked(session)
        }
        logger.info(
            "reader session ${session.id}: ${winner.resolved.release.source} " +
                "(${winner.storedCount()} of ${winner.pageCount} ready)",
        )
        // The loser keeps its pages and running fetches until its grace period runs out.
        loser?.let { dead -> session.scope.launch { settleLoser(session, dead) } }
        // One slow-chapter watcher per established session, stopped when the session scope is
        // cancelled.
        session.scope.launch { watchSlowChapter(session) }
        return view
    }

    /** Updates the visible window of a session. */
    fun setWindow(sessionId: String, firstVisible: Int, lastVisible: Int) {
        // Unknown or closed ids are ignored. The window is applied asynchronously, after this call
        // returns.
        val session = sessions[sessionId] ?: return
        session.scope.launch { updateWindow(session, firstVisible, lastVisible) }
    }

    /** Retries one page of a session. */
    fun retryPage(sessionId: String, index: Int) {
        // Unknown or closed ids are ignored; the retry runs asynchronously in the session scope.
        val session = sessions[sessionId] ?: return
        session.scope.launch { retrySlot(session, index) }
    }

    /**
     * Switches a live session to the given release at the user's request; an unknown
     * session fails with [RouterFailure].
     */
    suspend fun switchRelease(sessionId: String, target: ReleaseRef?): ReaderSessionView {
        // A null target lets obtainRelease pick the best alternative. User switches do not add the
        // old release to autoExcluded.
        val session = sessions[sessionId]
            ?: throw RouterFailure(ErrorClass.CANCELLED, "unknown reader session")
        return switchTo(session, target, reason = "user", auto = false)
    }

    fun close(sessionId: String) {
        sessions[sessionId]?.let(::closeSession)
    }

    fun clearOwner(owner: String) {
        (sessions.values + opening.values).filter { it.params.owner == owner }.forEach(::closeSession)
        cache.clearOwner(owner)
    }

    /**
     * Counts established sessions only; sessions still in open are not included.
     */
    fun activeSessionCount(): Int = sessions.size

    /**
     * Runs without the session lock. The closed flag is checked by launchFetch, onOutcomeLocked,
     * establish and recover, and cancelling the job stops every fetch, recovery and watcher in the
     * session scope.
     */
    private fun closeSession(session: Session) {
        sessions.remove(session.id)
        session.closed = true
        session.job.cancel(CancellationException("reader session closed"))
        // A copy of the runs is iterated, and each run's directory is unpinned once.
        for (run in session.runs.values.toList()) cache.unpin(run.dir)
    }

    // starts the window's missing pages in the order ReaderRules gives,
    // then cancels only what has left the offered window
    private fun applyWindowLocked(session: Session) {
        // Nothing is fetched before a current run exists, that is, during selection.
        val current = session.current ?: return
        val order = ReaderRules.prefetchOrder(
            session.firstVisible, session.lastVisible, current.pageCount, policy,
        )
        // The position in the prefetch order becomes the fetch priority, so earlier pages get
        // lower numbers.
        order.forEachIndexed { priority, index ->
            if (!current.isStored(index)) {
                val inFlight = current.jobs[index]
                // Slots that have failed wait for retryPage or recovery, and overridden slots are
                // fetched from their override run, so neither is started here.
                if ((inFlight == null || !inFlight.isActive) &&
                    !session.failedSlots.containsKey(index) &&
                    !session.overrides.containsKey(index)
                ) {
                    launchFetch(session, current, index, priority.toLong())
                }
            }
        }
        // cancels the warm lane only for jobs that have left the offered window
        val window = policy.transfer.readerLane
        // With visible pages 10 to 12, two pages behind and five ahead, the kept range is 8 to 17;
        // active jobs outside that range are cancelled.
        val offeredFrom = session.firstVisible - window.prefetchBehind
        val offeredTo = session.lastVisible + window.prefetchAhead
        current.jobs.filter { (index, job) ->
            job.isActive && (index < offeredFrom || index > offeredTo)
        }.forEach { it.value.cancel() }
    }

    private fun cancelJobsLocked(run: ReleaseRun) {
        // The jobs map is cleared too, so a later launchFetch starts afresh.
        run.jobs.values.forEach { it.cancel() }
        run.jobs.clear()
    }

    /**
     * Callers set current first. Precedence per slot is: override page, own stored page, failure,
     * pending override, active job, then pending. A stored page whose override is still fetching
     * therefore shows as FETCHING.
     */
    private fun viewLocked(session: Session): ReaderSessionView {
        val current = session.current!!
        val pages = (0 until current.pageCount).map { index ->
            val override = session.overrides[index]
            when {
                override != null && override.second != null -> {
                    val page = override.second!!
                    ReaderSlotView(
                        index,
                        ReaderSlotState.READY,
                        page.uri,
                        page.width,
                        page.height,
                        override.first.resolved.release,
                        null,
                    )
                }
                // Reached only when no override exists; the release field stays null because the
                // page comes from the current release.
                override == null && current.stored[index] != null -> {
                    val page = current.stored[index]!!
                    ReaderSlotView(
                        index,
                        ReaderSlotState.READY,
                        page.uri,
                        page.width,
                        page.height,
                        null,
                        null,
                    )
                }
                session.failedSlots.containsKey(index) -> {
                    ReaderSlotView(
                        index,
                        ReaderSlotState.FAILED,
                        null,
                        null,
                        null,
                        override?.first?.resolved?.release,
                        session.failedSlots[index],
                    )
                }
                override != null -> {
                    ReaderSlotView(
                        index,
                        ReaderSlotState.FETCHING,
                        null,
                        null,
                        null,
                        override.first.resolved.release,
                        null,
                    )
                }
                current.jobs[index]?.isActive == true ->
                    ReaderSlotView(index, ReaderSlotState.FETCHING, null, null, null, null, null)
                else -> ReaderSlotView(index, ReaderSlotState.PENDING, null, null, null, null, null)
            }
        }
        return ReaderSessionView(session.id, session.params.seriesId, current.resolved, pages)
    }

    /**
     * Failures during a switch or after close are dropped; a switch clears failedSlots anyway once
     * it installs the new run.
     */
    private fun handleFailureLocked(session: Session, index: Int, result: PageOutcome.Failed) {
        if (session.switching || session.closed) return
        // The error class is recorded first, so viewLocked and applyWindowLocked treat the slot as
        // failed while recovery runs.
        session.failedSlots[index] = result.errorClass
        // recovery of the failed slot runs asynchronously in the session's scope
        session.scope.launch { recover(session, index, result) }
    }

    /**
     * A release is usable unless it is auto-excluded, excluded by the caller, or inside the
     * re-resolve margin. With expiry 100000, a 5000 ms margin and wall time 94000, it is usable;
     * at 95000 it is not.
     */
    private fun usable(session: Session, resolved: ResolvedChapter): Boolean {
        val expiresAtMs = resolved.expiresAtMs
        return resolved.release.chapterId !in session.autoExcluded &&
            resolved.release.chapterId !in session.params.excludeReleases &&
            (expiresAtMs == null ||
                clock.nowMs() < expiresAtMs - policy.engine.reResolveBeforeExpiryMs)
    }

    private fun sameCountAlternativeLocked(
        session: Session,
        current: ReleaseRun,
    ): ResolvedChapter? =
        session.resolved.values.firstOrNull {
            it.release.chapterId != current.id &&
                it.pages.size == current.pageCount &&
                usable(session, it)
        }

    private fun bestAlternativeLocked(
        session: Session,
        current: ReleaseRun,
        requireOtherFamily: Boolean,
    ): ReleaseRef? {
        val params = session.params
        // Releases seen in this session plus the current release's alternatives, deduplicated by
        // release id.
        val candidates = (session.resolved.values.map { it.release } + current.resolved.alternatives)
            .distinctBy { it.chapterId }
        val blocked = params.excludeReleases + session.autoExcluded + current.id
        // Ranked FASTEST while blocking the caller's exclusions, auto-excluded releases and the
        // current release; only entries with a concrete release id remain.
        val order = routing.readerSelection(
            params.owner,
            params.seriesId,
            params.chapterId,
            blocked,
            candidates,
            SourceMode.FASTEST,
        ).ranked.filter { it.releaseId !in blocked && it.releaseId != null }
        // When another family is required, same-family entries are never chosen; otherwise another
        // family is preferred and the best same-family entry is the fallback.
        val next = if (requireOtherFamily) {
            order.firstOrNull { it.family != current.family }
        } else {
            order.firstOrNull { it.family != current.family } ?: order.firstOrNull()
        } ?: return null
        // The non-null assertion holds because entries without a release id were filtered out
        // above.
        return ReleaseRef(next.releaseId!!, next.source)
    }

    /**
     * Resolves [target]'s concrete release. [current] is the release the reader is on, or null.
     * Concurrent calls for the same chapter share one in-flight resolve via the session's
     * [Session.resolving] map; only the caller that started the resolve removes it again.
     */
    private suspend fun resolveRelease(
        session: Session,
        target: ReleaseRef,
        current: ReleaseRun?,
    ): ApiResult<ResolvedChapter> {
        var created: Deferred<ApiResult<ResolvedChapter>>? = null
        val deferred =
            session.mutex.withLock {
                // Created lazily so it is registered in the map before it can run; it is started
                // after the lock is released.
                session.resolving[target.chapterId] ?: session.scope.async(start = CoroutineStart.LAZY) {
                    callResolveRelease(session, target, current)
                }.also {
                    session.resolving[target.chapterId] = it
                    created = it
                }
            }
        created?.start()
        // A caller that joined an existing resolve just awaits it and leaves the map entry alone.
        if (created == null) {
            return deferred.await()
        }
        return try {
            deferred.await()
        } finally {
            session.mutex.withLock {
                // Removed only if the entry is still this deferred, even when the resolve failed
                // or was cancelled.
                if (session.resolving[target.chapterId] === deferred) {
                    session.resolving.remove(target.chapterId)
                }
            }
        }
    }

    private suspend fun callResolveRelease(
        session: Session,
        target: ReleaseRef,
        current: ReleaseRun?,
    ): ApiResult<ResolvedChapter> {
        val params = session.params
        val choice =
            if (routing.steering()) {
                SourceChoice(target.chapterId, null, true, params.excludeReleases, emptySet(), false)
            } else {
                SourceChoice(
                    null,
                    null,
                    false,
                    params.excludeReleases,
                    setOfNotNull(current?.resolved?.release?.source),
                    false,
                )
            }
        val result =
            routing.resolve(
                params.owner,
                params.seriesId,
                params.chapterId,
                choice,
                emptyList(),
            )
        if (result is ApiResult.Ok) {
            // Cached under the release actually returned, which may differ from the target id.
            session.mutex.withLock { session.resolved[result.value.release.chapterId] = result.value }
        }
        return result
    }

    private suspend fun recover(session: Session, index: Int, failed: PageOutcome.Failed) {
        // Snapshot of the current run; the checks under the lock below abandon the recovery if it
        // has been replaced since.
        val run = session.mutex.withLock { session.current } ?: return
        // A same-count alternative (resolving the best alternative first when it is not known yet)
        // gets exactly one override per slot.
        val triedOverride = session.mutex.withLock { session.overrideTried.contains(index) }
        // The override path is tried at most once per slot until retrySlot clears it.
        if (!triedOverride) {
            var overrideRelease: ResolvedChapter? =
                session.mutex.withLock { sameCountAlternativeLocked(session, run) }
            if (overrideRelease == null) {
                val fallback = session.mutex.withLock { bestAlternativeLocked(session, run, false) }
                // The best alternative is resolved only when it is not known yet. The result is
                // not used directly; the same-count lookup is simply run again afterwards.
                if (fallback != null && session.mutex.withLock { session.resolved[fallback.chapterId] == null }) {
                    resolveRelease(session, fallback, run)
                    overrideRelease = session.mutex.withLock { sameCountAlternativeLocked(session, run) }
                }
            }
            if (overrideRelease != null) {
                val release = overrideRelease
                session.mutex.withLock {
                    // Re-checked under the lock because the resolve above ran without it.
                    if (session.current !== run || session.closed || session.switching) return
                    session.overrideTried.add(index)
                    // The failure is announced with its last flag true, as the SWITCH path does,
                    // before the override run takes over the slot.
                    emit(ReaderEvent.PageFailed(session.id, index, failed.errorClass, true))
                    // Joins or creates a run for the alternative release without prefetch; only
                    // this slot is fetched from it.
                    val overrideRun = startRunLocked(session, release, null)
                    val stored = overrideRun.stored[index]
                    // The page is null while the override run still has to fetch it;
                    // onOutcomeLocked fills it in or hands its failure back to failure handling.
                    session.overrides[index] = Pair(overrideRun, stored)
                    if (stored != null) {
                        session.failedSlots.remove(index)
                        emit(ReaderEvent.PageReady(session.id, index, stored.uri, stored.width, stored.height, overrideRun.resolved.release))
                    } else {
                        session.failedSlots.remove(index)
                        launchFetch(session, overrideRun, index, priority = 0)
                    }
                }
                return
            }
        }
        // Otherwise the failure action is decided under the lock, giving up if the run was
        // replaced, the session closed or a switch is in progress.
        val (action, fallback) = session.mutex.withLock {
            if (session.current !== run || session.closed || session.switching) return
            val suggestion = bestAlternativeLocked(session, run, false)
            // The decision is made from the visible start and whether an alternative exists; the
            // alternative is carried along for a switch or a suggestion.
            Pair(ReaderRules.failureAction(session.firstVisible, false, true, suggestion != null, policy), suggestion)
        }
        applyAction(session, run, index, failed.errorClass, action, fallback, "failure")
    }

    // Carries out the chosen failure action: an automatic switch, a degraded-release suggestion,
    // or a plain non-retryable page failure.
    private suspend fun applyAction(
        session: Session, current: ReleaseRun, index: Int?, errorClass: ErrorClass?,
        action: ReaderFailureAction, fallback: ReleaseRef?, reason: String,
    ) {
        when (action) {
            ReaderFailureAction.SWITCH -> {
                // A page event is sent only for page failures. The slow-chapter watcher passes
                // null index and error class.
                if (index != null && errorClass != null) {
                    session.mutex.withLock {
                        emit(ReaderEvent.PageFailed(session.id, index, errorClass, true))
                    }
                }
                try {
                    switchTo(session, fallback, reason, auto = true)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.warn("reader auto switch failed", e)
                    session.mutex.withLock {
                        // A failed switch reports the page as finally failed only when the run has
                        // not been replaced in the meantime.
                        if (session.current !== current) return
                        if (index != null && errorClass != null) {
                            emit(ReaderEvent.PageFailed(session.id, index, errorClass, false))
                        }
                    }
                }
            }
            ReaderFailureAction.DEGRADED -> {
                session.mutex.withLock {
                    if (index != null && errorClass != null) {
                        emit(ReaderEvent.PageFailed(session.id, index, errorClass, false))
                    }
                    // Set.add returns false for a release suggested before, so each release is
                    // suggested at most once per session.
                    if (fallback != null && session.degradedSuggested.add(fallback.chapterId)) {
                        emit(ReaderEvent.ReleaseDegraded(session.id, fallback, reason))
                    }
                }
            }
            // Neither action starts another attempt; only the page failure is reported.
            ReaderFailureAction.FAIL, ReaderFailureAction.OVERRIDE -> {
                session.mutex.withLock {
                    if (index != null && errorClass != null) {
                        emit(ReaderEvent.PageFailed(session.id, index, errorClass, false))
                    }
                }
            }
        }
    }

    // ─── Release obtain + switch ────────────────────────────────────────────

    /**
     * Switches [session] to [target] (or the best alternative). [Session.switchMutex] serializes
     * switches; the release is resolved outside the session mutex, and the session state is
     * re-checked under it before any change. `switching` is reset when the switch ends.
     */
    private suspend fun switchTo(
        session: Session,
        target: ReleaseRef?,
        reason: String,
        auto: Boolean,
    ): ReaderSessionView {
        session.switchMutex.withLock {
            // Setting switching under the lock makes handleFailureLocked, recover and the watcher
            // stand down until the switch ends.
            val previous = session.mutex.withLock {
                session.switching = true
                session.current
            }
            try {
                // Resolve outside the session mutex; concurrent switches are serialized by switchMutex.
                val resolved = obtainRelease(session, target, previous)
                var earlyView: ReaderSessionView? = null
                session.mutex.withLock {
                    if (session.closed) {
                        throw CancellationException("reader session closed")
                    }
                    // `current` may have changed while resolving; if it already runs this release, keep it.
                    val now = session.current
                    // When the release is already current, the view is returned without any event
                    // or state change.
                    if (now != null && now.id == resolved.release.chapterId) {
                        earlyView = viewLocked(session)
                        return@withLock
                    }
                    // Stop the old run's jobs; an automatic switch also excludes it from later picks.
                    if (now != null) {
                        cancelJobsLocked(now)
                        // An automatic switch blocks the old release from later alternatives; a
                        // user switch does not.
                        if (auto) session.autoExcluded += now.id
                    }
                    // May join an existing run of the release, such as a loser or override run,
                    // reusing its stored pages and pinned directory.
                    session.current = startRunLocked(session, resolved, null)
                    // Overrides, failures, override attempts and the slow timer all belong to the
                    // old run, so they are reset.
                    session.overrides.clear()
                    session.failedSlots.clear()
                    session.overrideTried.clear()
                    session.slowSinceMs = null
                    session.switching = false
                    applyWindowLocked(session)
                    val view = viewLocked(session)
                    logger.info("reader switched ($reason): ${now?.resolved?.release?.source} -> ${resolved.release.source}")
                    // ReleaseSwitched is sent only when the release actually changed.
                    emit(ReaderEvent.ReleaseSwitched(session.id, view, reason))
                    earlyView = view
                }
                // Both branches above assign the view.
                return earlyView!!
            } finally {
                session.mutex.withLock { session.switching = false }
            }
        }
    }

    /** Resolve a target release (explicit or best-alternative), within the reader's knobs. */
    private suspend fun obtainRelease(
        session: Session,
        target: ReleaseRef?,
        current: ReleaseRun?,
    ): ResolvedChapter {
        // Without an explicit target, the best alternative is used, and a same-family one is
        // allowed.
        val ref = target ?: run {
            if (current == null) null else session.mutex.withLock { bestAlternativeLocked(session, current, false) }
        }
        // No alternative exists, so a fresh selection is made for the chapter with the current
        // release excluded; a failed resolve surfaces as RouterFailure.
        if (ref == null) {
            // Fresh selection for the chapter, excluding the current release.
            val p = session.params
            val exclude = p.excludeReleases + setOfNotNull(current?.id)
            val sel = routing.readerSelection(p.owner, p.seriesId, p.chapterId, exclude, emptyList(), routing.sourceMode())
            val choice = sel.choice.copy(excludeReleases = sel.choice.excludeReleases + exclude)
            val resolved = when (val result = routing.resolve(p.owner, p.seriesId, p.chapterId, choice, sel.ranked.map { it.source })) {
                is ApiResult.Ok -> result.value
                is ApiResult.Failed -> throw RouterFailure(result.errorClass, result.message)
            }
            session.mutex.withLock { session.resolved[resolved.release.chapterId] = resolved }
            return resolved
        }
        // A cached resolution is reused only if it is usable and not yet expired, so an excluded one
        // is resolved again.
        val cached = session.mutex.withLock { session.resolved[ref.chapterId]?.takeIf { usable(session, it) && !isExpired(it) } }
        if (cached != null) return cached
        return when (val result = resolveRelease(session, ref, current)) {
            is ApiResult.Ok -> result.value
            is ApiResult.Failed -> throw RouterFailure(result.errorClass, result.message)
        }
    }

    /**
     * A resolution without an expiry never expires. With expiry 100000 and a 5000 ms margin, it
     * counts as expired from wall time 95000 onward.
     */
    private fun isExpired(resolved: ResolvedChapter): Boolean =
        resolved.expiresAtMs?.let { clock.nowMs() >= it - policy.engine.reResolveBeforeExpiryMs } ?: false

    /** Fetches one page of a run; the fetch runs outside the lock, its outcome is recorded under it. */
    private suspend fun fetchPage(session: Session, run: ReleaseRun, index: Int, priority: Long) {
        // A READ-lane job for the page at this index, written into the run's directory under the
        // page's file stem, with the run's attempt key and the caller's priority.
        val job =
            PageJob(
                session.params.owner,
                Lane.READ,
                run.resolved.pages[index],
                run.resolved.headers,
                run.dir,
                OfflineLayout.pageFileStem(index),
                run.attemptKey,
                priority,
                0L)
        // The fetch runs without the lock, so other session work continues while it is in flight.
        val outcome = routing.fetch(job)
        session.mutex.withLock { onOutcomeLocked(session, run, index, outcome) }
    }

    /** Waits out the loser's grace period, then cancels its jobs unless it became the current run. */
    private suspend fun settleLoser(session: Session, loser: ReleaseRun) {
        // The grace period is measured from session open, not from establish. With open at 1000, a
        // 5000 ms grace and now at 4000, the delay is 2000 ms; once the grace has passed, the
        // delay is 0.
        val grace =
            maxOf(
                0L,
                session.openedAtMs +
                    policy.hedge.readerLoserGraceMs -
                    clock.elapsedMs())
        delay(grace)
        session.mutex.withLock {
            // A loser that has meanwhile become current, for example through a switch, keeps its
            // jobs. Pages it already stored remain on its run.
            if (session.current != loser) cancelJobsLocked(loser)
        }
    }

    /**
     * Set the visible page range under the session lock: the range is stored normalized
     * (smaller edge first, never below 0) and the window is then reapplied.
     */
    private suspend fun updateWindow(session: Session, firstVisible: Int, lastVisible: Int) {
        session.mutex.withLock {
            // A reversed range is swapped and negatives are clamped: (8, 3) becomes 3..8, (-2, 5)
            // becomes 0..5, and (-5, -2) becomes 0..0.
            session.firstVisible = max(0, min(firstVisible, lastVisible))
            session.lastVisible = max(session.firstVisible, max(firstVisible, lastVisible))
            applyWindowLocked(session)
        }
    }

    private suspend fun retrySlot(session: Session, index: Int) {
        session.mutex.withLock {
            val run = session.current ?: return
            // Out-of-range indices and sessions without a current run are ignored.
            if (index < 0 || index >= run.pageCount) return
            session.failedSlots.remove(index)
            // Clearing overrideTried lets a later failure of this slot try an override again.
            session.overrideTried.remove(index)
            session.overrides.remove(index)
            val stored = run.stored[index]
            // An already stored page of the current run is announced again instead of being
            // fetched.
            if (stored != null) {
                emit(
                    ReaderEvent.PageReady(session.id, index, stored.uri, stored.width, stored.height))
            } else {
                launchFetch(session, run, index, priority = 0L)
            }
        }
    }

    /** Runs the hedge: the timed resolve for its chosen source, excluding nothing. */
    private suspend fun runHedge(session: Session, hedgeChoice: SourceChoice): TimedResolve {
        // An empty candidate list is passed, so the hedge resolve gets no hedge candidates of its
        // own.
        return timedResolve(session, hedgeChoice, emptyList())
    }

    /**
     * Checks once a second whether the pages around the visible range load too slowly; when a
     * faster release of another host family exists, switches to it or suggests it ("stall").
     */
    private suspend fun watchSlowChapter(session: Session) {
        // Ends when the session scope is cancelled; the delay also throws on cancellation.
        while (session.scope.isActive) {
            delay(SLOW_CHECK_MS)
            val decision = session.mutex.withLock {
                // No check runs while closed, switching or not yet current.
                if (session.closed || session.switching) return@withLock null
                val current = session.current ?: return@withLock null
                val readerLane = policy.transfer.readerLane
                // Covers the visible start through the prefetch-ahead edge, capped at the last
                // page. With visible 4..6, three pages ahead and 20 pages, that is 4..9.
                val end = minOf(current.pageCount - 1, session.lastVisible + readerLane.prefetchAhead)
                // Overridden slots are not counted as missing, since another run is fetching them.
                val missing = (session.firstVisible..end).count {
                    it >= 0 && it < current.pageCount && !current.isStored(it) && !session.overrides.containsKey(it)
                }
                if (missing == 0) {
                    // Nothing is missing, so any running slow timer is cleared.
                    session.slowSinceMs = null
                    return@withLock null
                }
                val stats = routing.familyStats(current.family)
                // Parallelism is the lane's permits capped by the family cap plus overdraft, and
                // at least 1. For example, four permits with cap 2 and overdraft 1 give 3.
                val parallel = maxOf(1, minOf(readerLane.permits, stats.cap + readerLane.familyOverdraft))
                // For example, six missing pages at 2 seconds per page with parallelism 3 give an
                // estimate of 4 seconds.
                val etaCurrent = missing * SourceScoring.pageSeconds(stats, policy) / parallel
                // Only an alternative on a different host family is considered.
                val alternative = bestAlternativeLocked(session, current, true)
                val etaAlternative = alternative?.let {
                    SourceScoring.etaSeconds(
                        routing.sourceStats(it.source),
                        routing.familyStats(routing.familyOfSource(it.source)),
                        missing,
                        Lane.READ,
                        policy,
                    )
                }
                // slowChapter keeps or clears the time the chapter became slow and reports when
                // the condition has lasted long enough to act.
                val state = ReaderRules.slowChapter(etaCurrent, etaAlternative, session.slowSinceMs, clock.nowMs(), policy)
                session.slowSinceMs = state.slowSinceMs
                if (state.fire && alternative != null) {
                    // The timer restarts after firing, so a new stall must build up again before
                    // the next action.
                    session.slowSinceMs = null
                    // Whether an automatic switch is allowed depends on the visible start;
                    // otherwise only a suggestion is made.
                    val action = if (ReaderRules.mayAutoSwitch(session.firstVisible, policy)) {
                        ReaderFailureAction.SWITCH
                    } else {
                        ReaderFailureAction.DEGRADED
                    }
                    Triple(current, action, alternative)
                } else {
                    null
                }
            } ?: continue
            val (run, action, ref) = decision
            if (action == ReaderFailureAction.DEGRADED) {
                // a degraded suggestion is offered only once per chapter
                val suggested = session.mutex.withLock { session.degradedSuggested.toSet() }
                // A release already suggested is skipped for the whole action.
                if (ref.chapterId in suggested) continue
            }
            // No page index is passed, so applyAction sends no PageFailed event.
            applyAction(session, run, null, null, action, ref, "stall")
        }
    }

    /**
     * Per-session state. Apart from the closed flag, which closeSession sets without it, every
     * field is read and changed under mutex; switchMutex only orders switches.
     */
    private inner class Session(val id: String, val params: ReaderOpenParams) {
        /**
         * A child of the outer scope's job, when it has one. As a SupervisorJob it keeps one
         * failed fetch or recovery from cancelling the others.
         */
        val job = SupervisorJob(this@ReaderSessions.scope.coroutineContext[Job])
        val scope = CoroutineScope(this@ReaderSessions.scope.coroutineContext + job)
        val mutex = Mutex()
        val switchMutex = Mutex()
        /**
         * Elapsed-clock time, the base for the select budget and the loser grace period.
         */
        val openedAtMs = clock.elapsedMs()

        var current: ReleaseRun? = null
        var established = false
        /**
         * Runs keyed by release id. Entries are never removed, so closeSession can unpin every
         * directory the session pinned.
         */
        val runs = LinkedHashMap<Long, ReleaseRun>()

        /**
         * Every resolution seen in this session, in insertion order, which
         * sameCountAlternativeLocked relies on.
         */
        val resolved = LinkedHashMap<Long, ResolvedChapter>()
        /**
         * Slot to override run and its page, with the page null while the override run is still
         * fetching it.
         */
        val overrides = HashMap<Int, Pair<ReleaseRun, StoredPage?>>()
        /**
         * In-flight resolves keyed by release id, shared by concurrent resolveRelease calls.
         */
        val resolving = HashMap<Long, Deferred<ApiResult<ResolvedChapter>>>()
        val failedSlots = HashMap<Int, ErrorClass>()
        val overrideTried = HashSet<Int>()
        val autoExcluded = HashSet<Long>()
        val degradedSuggested = HashSet<Long>()

        var firstVisible = 0
        var lastVisible = 0
        /**
         * Set by slowChapter while the chapter is slow, and cleared when nothing is missing, after
         * firing, and on a switch.
         */
        var slowSinceMs: Long? = null
        var closed = false
        var switching = false
    }

    /**
     * Per-release page state. All of it is read and changed under the owning session's lock.
     */
    private inner class ReleaseRun(val resolved: ResolvedChapter, val dir: File, val attemptKey: String) {
        /**
         * The release id, which is also the key in Session.runs and Session.resolved.
         */
        val id: Long get() = resolved.release.chapterId
        val pageCount: Int = resolved.pages.size
        /**
         * One slot per page of the resolved chapter; null means the page is not stored.
         */
        val stored = arrayOfNulls<StoredPage>(pageCount)
        val failed = HashMap<Int, PageOutcome.Failed>()
        val jobs = HashMap<Int, Job>()
        /** completes with true once the release is ready, or with false once page 0 or 1 has failed */
        val ready = CompletableDeferred<Boolean>()
        /** host family of the first page's URL */
        val family: String = routing.familyOfUrl(resolved.pages.first())

        /**
         * Mirrors the result of ready so the selection loop can read it without suspending; null
         * while undecided.
         */
        var readyState: Boolean? = null
        /**
         * Out-of-range indices count as not stored instead of throwing.
         */
        fun isStored(index: Int): Boolean = index in 0 until pageCount && stored[index] != null
        fun storedCount(): Int = stored.count { it != null }
        fun updateReady() {
            // Once decided, readiness never changes, even if more pages are stored or fail later.
            if (ready.isCompleted) return
            if (ReaderRules.releaseReady(pageCount, ::isStored)) {
                readyState = true
                ready.complete(true)
            } else if (failed.containsKey(0) || (pageCount > 1 && failed.containsKey(1))) {
                // Page 0 or 1 failed: the release cannot become ready.
                readyState = false
                ready.complete(false)
            }
        }
    }

    /** A resolve result together with the time it took. */
    private data class TimedResolve(val result: ApiResult<ResolvedChapter>, val durationMs: Long)

    private class StoredPage(val file: File, val width: Int, val height: Int) {
        /**
         * Built from the absolute path on each access.
         */
        val uri: String get() = "file://" + file.absolutePath
    }

    companion object {
        /**
         * The interval between slow-chapter checks, in milliseconds.
         */
        private const val SLOW_CHECK_MS = 1000L
    }
}
