package local.mornimane.manhwavault.offline.router

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter

class ReaderSessions(
    private val scope: CoroutineScope,
    private val downloads: DownloadManager,
    private val routing: ReaderRouting,
    private val db: OfflineDb,
    private val storage: PageStorage,
    private val limiter: HostLimiter,
    private val clock: Clock,
    private val opener: (ResolvedChapter) -> ApiResult<ResolvedChapter>,
    private val policyProvider: () -> OfflinePolicy,
    private val currentProfile: () -> Long?,
) {
    /**
     * Checks once a second whether the pages around the visible range load too slowly; when a
     * faster release of another host family exists, switches to it or suggests it ("stall").
     */
    private suspend fun watchSlowChapter(session: Session) {
        while (session.scope.isActive) {
            delay(1000L)
            // The decision is built under the lock, but applyAction runs only after the lock is
            // released.
            val decision = session.mutex.withLock {
                // No checks run while a switch is in progress or after the session has closed.
                if (session.closed || session.switching) return@withLock null
                val current = session.current ?: return@withLock null
                val readerLane = getPolicy().transfer.readerLane
                // The window runs from the first visible page to prefetchAhead pages past the last
                // visible one, capped at the last page. For example, 30 pages, lastVisible 10 and
                // prefetchAhead 5 give an end of 15.
                val end = minOf(current.pageCount - 1, session.lastVisible + readerLane.prefetchAhead)
                val missing = (session.firstVisible..end).count {
                    // Pages covered by an override from another release count as present.
                    it >= 0 && it < current.pageCount && !current.isStored(it) && !session.overrides.containsKey(it)
                }
                if (missing == 0) {
                    // Clearing this restarts the stall timer, so a new slow period must build up
                    // from scratch.
                    session.slowSinceMs = null
                    return@withLock null
                }
                val stats = routing.familyStats(current.family)
                // This is at least 1, so the division below never divides by zero. For example, 4
                // permits, a cap of 2 and an overdraft of 1 give 3.
                val parallel = maxOf(1, minOf(readerLane.permits, stats.cap + readerLane.familyOverdraft))
                // For example, 6 missing pages at 2 seconds each over 3 parallel slots take 4
                // seconds.
                val etaCurrent = missing * SourceScoring.pageSeconds(stats, getPolicy()) / parallel
                val alternative = bestAlternativeLocked(session, current, true)
                val etaAlternative = alternative?.let {
                    SourceScoring.etaSeconds(
                        routing.sourceStats(it.source),
                        routing.familyStats(routing.familyOfSource(it.source)),
                        missing,
                        Lane.READ,
                        getPolicy(),
                    )
                }
                val state = ReaderRules.slowChapter(etaCurrent, etaAlternative, session.slowSinceMs, clock.nowMs(), getPolicy())
                session.slowSinceMs = state.slowSinceMs
                if (state.fire && alternative != null) {
                    // After firing, the next action needs a fresh slow period.
                    session.slowSinceMs = null
                    val action = if (ReaderRules.mayAutoSwitch(session.firstVisible, getPolicy())) {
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
                // The set is copied under the lock and checked outside it.
                if (ref.chapterId in suggested) continue
            }
            applyAction(session, run, null, null, action, ref, "stall")
        }
    }

    private inner class Session(val id: String, val params: ReaderOpenParams) {
        /**
         * This is a child of the outer scope's job, so cancelling it stops only this session, and
         * a failed child does not cancel its siblings.
         */
        val job = SupervisorJob(this@ReaderSessions.scope.coroutineContext[Job])
        val scope = CoroutineScope(this@ReaderSessions.scope.coroutineContext + job)
        val mutex = Mutex()
        val switchMutex = Mutex()
        val openedAtMs = clock.elapsedMs()

        var current: ReleaseRun? = null
        var established = false
        val runs = LinkedHashMap<Long, ReleaseRun>()

        val resolved = LinkedHashMap<Long, ResolvedChapter>()
        val overrides = HashMap<Int, Pair<ReleaseRun, StoredPage>>()
        val resolving = HashMap<Long, Deferred<ApiResult<ResolvedChapter>>>()
        val failedSlots = HashMap<Int, ErrorClass>()
        val overrideTried = HashSet<Int>()
        val autoExcluded = HashSet<Long>()
        val degradedSuggested = HashSet<Long>()

        var firstVisible = 0
        var lastVisible = 0
        var slowSinceMs: Long? = null
        var closed = false
        var switching = false
    }

    /**
     * Construction throws when the resolved chapter has no pages, because family reads the first
     * page.
     */
    private inner class ReleaseRun(val resolved: ResolvedChapter, val dir: File, val attemptKey: String) {
        val id: Long get() = resolved.release.chapterId
        val pageCount: Int = resolved.pages.size
        val stored = arrayOfNulls<StoredPage>(pageCount)
        val failed = HashMap<Int, PageOutcome.Failed>()
        val jobs = HashMap<Int, Job>()
        /** completes with true once the release is ready, or with false once page 0 or 1 has failed */
        val ready = CompletableDeferred<Boolean>()
        /** host family of the first page's URL */
        val family: String = routing.familyOfUrl(resolved.pages.first())

        /**
         * This mirrors the result of ready and stays null until that is decided.
         */
        var readyState: Boolean? = null
        /**
         * An out-of-range index returns false instead of throwing.
         */
        fun isStored(index: Int): Boolean = index in 0 until pageCount && stored[index] != null
        fun storedCount(): Int = stored.count { it != null }
        fun updateReady() {
            // Once decided, readiness never changes with later page results.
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
        val uri: String get() = "file://" + file.absolutePath
    }

    companion object

}
