package local.mornimane.manhwavault.offline.router

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SourceMode

class ReaderSessions(
    private val routing: ReaderRouting,
    private val cache: ReaderCache,
    private val clock: Clock,
    private val scope: CoroutineScope,
    private val sessions: ConcurrentHashMap<String, Session>,
) {

    class StoredPage(val file: File, val width: Int, val height: Int) {
        val uri get() = "file://" + file.absolutePath
    }

    /**
     * Removing the session from the map and setting closed come before cancelling, so late
     * failures see a closed session and start no recovery.
     */
    private fun closeSession(session: Session) {
        sessions.remove(session.id)
        session.closed = true
        session.job.cancel(CancellationException("reader session closed"))
        // The runs are copied before unpinning, so unpin works over a fixed list even if runs
        // changes meanwhile.
        for (run in session.runs.values.toList()) cache.unpin(run.dir)
    }

    // ia în lucru paginile lipsă din fereastră în ordinea dată de ReaderRules,
    // apoi anulează doar ce a ieşit din fereastra ofertată
    internal fun applyWindowLocked(session: Session) {
        val current = session.current ?: return
        val order = ReaderRules.prefetchOrder(
            session.firstVisible, session.lastVisible, current.pageCount, policy,
        )
        order.forEachIndexed { priority, index ->
            if (!current.isStored(index)) {
                val inFlight = current.jobs[index]
                // A running job, a slot already handed to recovery, or a slot served by another
                // release is never fetched again here.
                if ((inFlight == null || !inFlight.isActive) &&
                    !session.failedSlots.containsKey(index) &&
                    !session.overrides.containsKey(index)
                ) {
                    // The position in the prefetch order is the priority, so pages earlier in the
                    // order get smaller values.
                    launchFetch(session, current, index, priority.toLong())
                }
            }
        }
        // anulează lane-ul cald numai din jobul care a ieşit din fereastra ofertată
        val window = policy.transfer.readerLane
        // This band is wider than the prefetch window: with firstVisible 10, lastVisible 12,
        // prefetchBehind 2 and prefetchAhead 3 it spans 5..18, so a job is cancelled only once the
        // reader has scrolled well past it.
        val offeredFrom = session.firstVisible - window.prefetchBehind - window.prefetchAhead
        val offeredTo = session.lastVisible + (window.prefetchAhead * 2)
        current.jobs.filter { (index, job) ->
            job.isActive && (index < offeredFrom || index > offeredTo)
        }.forEach { it.value.cancel() }
    }

    internal fun cancelJobsLocked(run: ReleaseRun) {
        run.jobs.values.forEach { it.cancel() }
        run.jobs.clear()
    }

    private fun viewLocked(session: Session): ReaderSessionView {
        val current = session.current!!
        val pages = (0 until current.pageCount).map { index ->
            val override = session.overrides[index]
            // An override's page wins over the stored page, a stored page is shown only when there
            // is no override, and a failure is reported before an override that has no page yet.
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

    private fun handleFailureLocked(session: Session, index: Int, result: PageOutcome.Failed) {
        // Failures during a switch or after close are dropped, so they neither mark the slot nor
        // start recovery.
        if (session.switching || session.closed) return
        session.failedSlots[index] = result.errorClass
        // recuperarea slot-ului căzut rulează asincron în scope-ul sesiunii
        session.scope.launch { recover(session, index, result) }
    }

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
            // An equal page count lets the slot indices carry over one-to-one.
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
        val candidates = (session.resolved.values.map { it.release } + current.resolved.alternatives)
            .distinctBy { it.chapterId }
        // The current release is blocked too, so it is never picked again.
        val blocked = params.excludeReleases + session.autoExcluded + current.id
        val order = routing.readerSelection(
            params.owner,
            params.seriesId,
            params.chapterId,
            blocked,
            candidates,
            SourceMode.FASTEST,
        ).ranked.filter { it.releaseId !in blocked && it.releaseId != null }
        val next = if (requireOtherFamily) {
            order.firstOrNull { it.family != current.family }
        } else {
            // Without requireOtherFamily, a release from the same family is accepted when no other
            // family ranks.
            order.firstOrNull { it.family != current.family } ?: order.firstOrNull()
        } ?: return null
        return ReleaseRef(next.releaseId!!, next.source)
    }
}
