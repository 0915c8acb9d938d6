/*
 * Keeps per-attempt recency, hedge and token-expiry marks under one lock, and turns each advise
 * call into a HedgeAdvice by packing progress, health, backlog, profile and network data into a
 * ChapterHedgeInput for HedgeRules.decide. onAttemptFailed records token expiry as a fetch
 * callback. advise reads that mark and clears it when the rules ask for a same-source re-resolve.
 * It marks the attempt hedged when they return a hedge. forget drops one attempt's marks at once;
 * otherwise entries not refreshed within activeWindowMs are pruned on a later advise call.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ChapterProgressView
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.HedgeAdvice
import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.ReleaseRef

/**
 * Mutable chapter-hedging surface. Pure policy lives in [HedgeRules]; the only
 * shared state is small synchronized advisor-local recency state. Each decision
 * re-reads the current network kind.
 */
class HedgeAdvisor(
    private val policy: OfflinePolicy,
    private val families: HostFamilies,
    private val health: HealthStore,
    private val backlog: BacklogTracker,
    private val profiles: SeriesProfiles,
    private val clock: Clock,
    /** Read per decision. */
    private val network: () -> NetworkKind,
    private val logger: RouterLogger = RouterLogger.NONE,
    /** Recency window that keeps crashed attempts from accumulating forever. */
    private val activeWindowMs: Long = policy.engine.plannerTickMs * 5,
) : FetchListener {
    /**
     * Guards all three collections below; every read and write of them happens inside
     * synchronized(lock).
     */
    private val lock = Any()
    /**
     * Attempt key to the last time advise saw it; its key set is what counts as an active chapter.
     */
    private val lastSeen = HashMap<String, Long>()
    /**
     * Attempt keys that already received a hedge; its size is the active hedge count checked
     * against the cap.
     */
    private val hedged = HashSet<String>()
    /**
     * Attempt keys with a TOKEN_EXPIRED failure not yet answered by a same-source re-resolve.
     */
    private val tokenExpired = HashSet<String>()

    // Token expiry on any page marks the attempt for a same-source re-resolve;
    // other failures are ignored here.
    override fun onAttemptFailed(job: PageJob, failed: PageOutcome.Failed) {
        when (failed.errorClass) {
            ErrorClass.TOKEN_EXPIRED -> synchronized(lock) { tokenExpired += job.attemptKey }
            else -> Unit
        }
    }

    /**
     * Clears all marks for the key immediately instead of waiting for recency pruning in advise.
     */
    fun forget(attemptKey: String) {
        synchronized(lock) {
            lastSeen -= attemptKey
            hedged -= attemptKey
            tokenExpired -= attemptKey
        }
    }

    /**
     * Assess one running attempt against its chapter alternatives.
     * Rules and thresholds live in [HedgeRules].
     */
    fun advise(
        view: ChapterProgressView,
        alternatives: List<ReleaseRef>,
        serverOrder: List<String>,
    ): HedgeAdvice {
        val now = clock.nowMs()
        // Recency bookkeeping: attempts not ticked for a while are presumed
        // crashed — drop them, their bookkeeping, and any stale sticky marks.
        val (activeChapters, activeHedges, alreadyHedged, tokenSeen) = synchronized(lock) {
            // The caller's timestamp is refreshed before pruning so the current attempt never
            // removes itself. With activeWindowMs 5000 and now 20000, an entry seen at 14000 (age
            // 6000) is dropped, while one seen at 15000 (age 5000) stays because the comparison is
            // strict.
            lastSeen[view.attemptKey] = now
            lastSeen.entries.removeAll { now - it.value > activeWindowMs }
            // Trimming both mark sets to surviving keys keeps pruned attempts from inflating the
            // hedge count or carrying a stale token mark.
            hedged.retainAll(lastSeen.keys)
            tokenExpired.retainAll(lastSeen.keys)
            // The counts and flags are taken together inside the lock so they describe one
            // consistent moment; the active count includes the calling attempt itself.
            Quad(
                lastSeen.size, hedged.size,
                alreadyHedged = view.attemptKey in hedged,
                tokenSeen = view.attemptKey in tokenExpired,
            )
        }
        val sourceFamilies = health.sourceFamilies()
        // The current family is added so the rules can read its circuit phase and page-byte
        // estimate as well as each alternative's.
        val candidateFamilies = (alternatives.map {
            HostFamilies.familyForSource(it.source, sourceFamilies)
        } + view.family).toSet()
        val candidateSources = (alternatives.map { it.source } + view.release.source).toSet()
        // network() is called once here, so each decision sees the network kind current at that
        // moment.
        val hedgeInput = ChapterHedgeInput(
            nowMs = now,
            network = network(),
            lane = view.lane,
            release = view.release,
            family = view.family,
            startedAtMs = view.startedAtMs,
            pagesDone = view.pagesDone,
            pagesTotal = view.pagesTotal,
            bytesDone = view.bytesDone,
            lastProgressAtMs = view.lastProgressAtMs,
            stallsLast30s = view.stallsLast30s,
            alternatives = alternatives,
            serverOrder = serverOrder,
            expiresAtMs = profiles.release(view.release.chapterId)?.expiresAtMs,
            tokenExpiredSeen = tokenSeen,
            alreadyHedged = alreadyHedged,
            activeChapters = activeChapters,
            activeHedges = activeHedges,
            sourceFamilies = sourceFamilies,
            families = candidateFamilies.associateWith { family -> health.familyStats(family, backlog.downloadPages(family)) },
            sources = candidateSources.associateWith { source -> health.sourceStats(source) },
            sourceMode = health.sourceMode,
        )
        return when (
            val decision = HedgeRules.decide(hedgeInput, families, policy)
        ) {
            is ChapterHedgeDecision.None -> HedgeAdvice.None
            is ChapterHedgeDecision.ReResolveSame -> {
                // Dropping the token mark means the next advise on this attempt will not repeat
                // the re-resolve unless a new TOKEN_EXPIRED failure arrives; this also runs for
                // the expiring case.
                synchronized(lock) { tokenExpired -= view.attemptKey }
                HedgeAdvice.ReResolveSame(decision.reason)
            }
            is ChapterHedgeDecision.Hedge -> {
                // Once marked, later advise calls for this attempt get already-hedged, and the
                // attempt counts toward the hedge cap until it is forgotten or pruned.
                synchronized(lock) { hedged += view.attemptKey }
                logger.info(
                    "chapter ${if (decision.switchInsteadOfHedge) "switch" else "hedge"} " +
                        "(${decision.reason}): ${view.release.source} -> ${decision.target.source} for attempt ${view.attemptKey}",
                )
                HedgeAdvice.HedgeRelease(decision.target, decision.preferSource, decision.switchInsteadOfHedge, decision.reason)
            }
        }
    }

    private data class Quad(
        val active: Int,
        val hedges: Int,
        val alreadyHedged: Boolean,
        val tokenSeen: Boolean,
    )
}
