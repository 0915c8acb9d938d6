package local.mornimane.manhwavault.offline.router

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import local.mornimane.manhwavault.offline.contracts.SourceMode

class ReaderSessions internal constructor(
    private val routing: ReaderRouting,
    private val cache: ReaderCache,
    private val scope: CoroutineScope,
    private val emit: (ReaderEvent) -> Unit,
    private val logger: RouterLogger,
) {
    private val sessions = ConcurrentHashMap<String, Session>()

    /** Sessions still being opened (id → session), closeable by [clearOwner]. */
    private val opening = ConcurrentHashMap<String, Session>()

    /** One stored page as the reader renders it — a `file://` URI plus measured dims. */
    private class StoredPage(
        val file: File,
        val width: Int,
        val height: Int,
    ) {
        val uri: String get() = "file://${file.absolutePath}"
    }

    /**
     * Starts the hedge at most once: picks a hedge source that avoids the primary run's
     * release and resolves it in the background.
     */
    private suspend fun startHedge(
        started: Ref.BooleanRef,
        sessions: ReaderSessions,
        session: Session,
        primary: Ref.ObjectRef<ReleaseRun?>,
        params: ReaderOpenParams,
        hedge: Ref.ObjectRef<Deferred<ReaderSessions.TimedResolve>?>,
        label: String,
    ) {
        // The flag is set before a source is chosen, so a hedge is attempted at most once even
        // when no choice is found.
        if (started.element) return
        started.element = true
        val avoid = primary.element?.resolved
        val chosen = sessions.selectHedgeChoice(session, avoid) ?: return
        sessions.logger.info("reader select hedge ($label) for chapter ${params.chapterId}")
        hedge.element = session.scope.async {
            ReaderSessions.runHedge(sessions, session, chosen)
        }
    }

    private fun selectReleaseCandidate(role: SelectRole, run: ReleaseRun?) =
        SelectCandidate(
            role = role,
            hasRun = run != null,
            stored = run?.storedCount() ?: 0,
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
        val excluded =
            params.excludeReleases + setOfNotNull(primary?.release?.chapterId)
        val primaryFamily = primary?.let { routing.familyOfUrl(it.pages.first()) }
        // True only when the primary is itself a MangaDex host on its own page family; candidates
        // then skip MangaDex hosts.
        val noElectedHost = primary != null && primaryFamily != null &&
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
                val pick = selection.ranked.firstOrNull { scored ->
                    val family = scored.family
                    // A candidate on the primary's source is kept only if it names a specific
                    // release.
                    family != primaryFamily &&
                        !(noElectedHost && routing.isMangadex(scored.source, family)) &&
                        (primary == null ||
                            scored.source != primary.release.source ||
                            scored.releaseId != null)
                }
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
            // Without steering, the hedge may use any source but the primary's; with neither
            // steering nor a primary there is no hedge.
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
        startRunLocked(session, resolved, prefetch)
    }

    private fun startRunLocked(
        session: Session,
        resolved: ResolvedChapter,
        prefetch: IntRange?,
    ): ReleaseRun {
        // The resolved chapter is recorded even when an existing run is joined.
        session.resolved.put(resolved.release.chapterId, resolved)
        // Join an existing run for this release.
        val joined = session.runs[resolved.release.chapterId]
        if (joined != null) {
            prefetch?.forEach { index ->
                if (index < joined.pageCount && !joined.isStored(index)) {
                    // The page index is used as the fetch priority.
                    launchFetch(session, joined, index, index.toLong())
                }
            }
            return joined
        }
        val dir = cache.chapterDir(session.params.owner, session.params.chapterId, resolved.release.chapterId)
        // The directory is pinned only when a new run is created; joining a run never pins again.
        cache.pin(dir)
        val run = ReleaseRun(
            resolved = resolved,
            dir = dir,
            owner = "reader:${session.id}:${resolved.release.chapterId}",
        )
        // Seed from pages already on disk whose image header can be read.
        for ((index, file) in cache.storedPages(dir)) {
            // Stored files with an index at or beyond the page count are ignored.
            if (index < run.pageCount) {
                // A file whose header cannot be read is left unseeded, so prefetch may fetch that
                // page again.
                val header = try {
                    ImageHeaderSniffer.sniff(
                        PageIntegrity.readHead(file, policy.transfer.sniffPrefixBytes.toInt()),
                    )
                } catch (e: Exception) {
                    null
                }
                if (header != null) run.stored[index] = StoredPage(file, header.width, header.height)
            }
        }
        session.runs[run.id] = run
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
        if (session.closed) return
        val existing = run.jobs[index]
        // At most one active job per page; a finished or cancelled job is replaced.
        if (existing != null && existing.isActive) return
        // A past failure is cleared so the new attempt starts clean.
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
        run.jobs.remove(index)
        // The job entry is removed even after close, but a closed session records neither pages
        // nor failures.
        if (session.closed) return
        when (outcome) {
            is PageOutcome.Stored -> {
                val page = StoredPage(File(run.dir, outcome.fileName), outcome.width, outcome.height)
                run.stored[index] = page
                cache.onStored(run.dir, outcome.bytes)
                run.updateReady()
                // Before establishment a stored page only updates the run, with no event;
                // establish reports it through the returned view.
                if (!session.established) return
                val override = session.overrides[index]
                // An override of null means the slot follows the current run; a pair whose page is
                // still null is waiting on that pair's run.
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
                // A cancelled fetch is not recorded as a failure, so the page stays fetchable and
                // the slot is not failed.
                if (outcome.errorClass == ErrorClass.CANCELLED) return
                run.failed[index] = outcome
                run.updateReady()
                // Failures are recorded before establishment but not handled; establish handles
                // them later from the run's failed map.
                if (!session.established) return
                // A failure on the current run, or on the run an override slot waits on,
                // goes to failure handling.
                val override = session.overrides[index]
                when {
                    run === session.current && override == null ->
                        handleFailureLocked(session, index, outcome)
                    override != null && override.first === run && override.second == null -> {
                        // The override is dropped first, so failure handling sees a slot that
                        // follows the current run again.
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
        resolved: ReleaseRun,
        loser: ReleaseRun?,
    ): ReaderSessionView {
        val view = session.mutex.withLock {
            // Checked under the lock, so a session closed while opening is never registered and
            // the caller gets a cancellation.
            if (session.closed) throw CancellationException("reader session closed")
            session.current = resolved
            session.established = true
            // Only from here do setWindow, retryPage, switchRelease and close find the session.
            sessions[session.id] = session
            // Failures already recorded on the winning run are handled now.
            for ((index, outcome) in resolved.failed) handleFailureLocked(session, index, outcome)
            applyWindowLocked(session)
            viewLocked(session)
        }
        logger.info(
            "reader session ${session.id}: ${resolved.resolved.release.source} " +
                "(${resolved.storedCount()} of ${resolved.pageCount} ready)",
        )
        // The loser is settled only after the view is built, outside the lock.
        loser?.let { dead -> session.scope.launch { settleLoser(session, dead) } }
        session.scope.launch { watchSlowChapter(session) }
        return view
    }

    /** Updates the visible window of a session. */
    fun setWindow(sessionId: String, firstVisible: Int, lastVisible: Int) {
        // Unknown or still-opening sessions are ignored without an error.
        val session = sessions[sessionId] ?: return
        session.scope.launch { updateWindow(session, firstVisible, lastVisible) }
    }

    /** Retries one page of a session. */
    fun retryPage(sessionId: String, index: Int) {
        val session = sessions[sessionId] ?: return
        session.scope.launch { retrySlot(session, index) }
    }

    /**
     * Switches a live session to the given release at the user's request; an unknown
     * session fails with [RouterFailure].
     */
    suspend fun switchRelease(sessionId: String, target: ReleaseRef): ReaderSessionView {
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
     * Counts established sessions only; sessions still opening are not included.
     */
    fun activeSessionCount(): Int = sessions.size
}
