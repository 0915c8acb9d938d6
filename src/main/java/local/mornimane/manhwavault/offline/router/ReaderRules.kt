/*
 * Pure, stateless decisions for the offline reader. They cover which pages to prefetch and in what
 * order, when to start a hedge, which of a primary and a hedge selection wins, and how to react to
 * failure or a slow chapter. Every threshold comes from the passed OfflinePolicy.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

object ReaderRules {
    fun prefetchOrder(firstVisible: Int, lastVisible: Int, pageCount: Int, policy: OfflinePolicy): List<Int> {
        if (pageCount <= 0) return emptyList()
        val first = minOf(firstVisible, lastVisible).coerceIn(0, pageCount - 1)
        // Clamped so last is never below first, even when both visible indexes lie past the end.
        val last = maxOf(first, maxOf(firstVisible, lastVisible).coerceAtMost(pageCount - 1))
        val start = maxOf(0, first - policy.transfer.readerLane.prefetchBehind)
        val end = minOf(pageCount - 1, last + policy.transfer.readerLane.prefetchAhead)
        // Nearest to the visible range first; on ties, pages ahead before pages behind, then by index.
        return (start..end).sortedWith(compareBy<Int> { distance(first, last, it) }.thenBy { if (it < first) 1 else 0 }.thenBy { it })
    }

    /**
     * A hedge is chosen when resolving took too long, or when page 0 is still missing after the
     * stall time since resolve.
     */
    fun shouldSelectHedge(resolveDurationMs: Long, sinceResolveMs: Long, page0Stored: Boolean, policy: OfflinePolicy): Boolean =
        resolveDurationMs > policy.hedge.readerResolveAfterMs || (!page0Stored && sinceResolveMs >= policy.hedge.readerSelectStallMs)

    /**
     * A release is ready once its first two pages are stored, or its only page.
     */
    fun releaseReady(pageCount: Int, stored: (Int) -> Boolean): Boolean =
        pageCount > 0 && stored(0) && (pageCount == 1 || stored(1))

    /**
     * Only the first candidate of each role counts. Before maxSelectMs only a ready one wins.
     * After it, a resolved one wins, and the hedge beats the primary only with strictly more
     * stored pages.
     */
    fun selectWinner(candidates: List<SelectCandidate>, sinceOpenMs: Long, maxSelectMs: Long): SelectRole? {
        val primary = candidates.firstOrNull { it.role == SelectRole.PRIMARY }
        val hedge = candidates.firstOrNull { it.role == SelectRole.HEDGE }
        if (primary?.ready == true) return SelectRole.PRIMARY
        if (hedge?.ready == true) return SelectRole.HEDGE
        if (sinceOpenMs < maxSelectMs) return null
        val primaryResolved = primary?.resolved == true
        val hedgeResolved = hedge?.resolved == true
        if (primaryResolved && hedgeResolved) {
            return if ((hedge?.storedCount ?: 0) > (primary?.storedCount ?: 0)) SelectRole.HEDGE else SelectRole.PRIMARY
        }
        if (primaryResolved) return SelectRole.PRIMARY
        if (hedgeResolved) return SelectRole.HEDGE
        return null
    }

    fun mayAutoSwitch(firstVisible: Int, policy: OfflinePolicy): Boolean =
        firstVisible < policy.hedge.readerAutoSwitchBeforeIndex

    /**
     * Order matters: a same-count override is tried once before anything else, and switching needs
     * an alternative and an early enough visible page.
     */
    fun failureAction(firstVisible: Int, sameCountAlternative: Boolean, overrideTried: Boolean, anyAlternative: Boolean, policy: OfflinePolicy): ReaderFailureAction = when {
        sameCountAlternative && !overrideTried -> ReaderFailureAction.OVERRIDE
        !anyAlternative -> ReaderFailureAction.FAIL
        mayAutoSwitch(firstVisible, policy) -> ReaderFailureAction.SWITCH
        else -> ReaderFailureAction.DEGRADED
    }

    /**
     * The caller passes back the returned since value. It stays fixed while the chapter stays slow
     * and resets to null once not slow or with no alternative.
     */
    fun slowChapter(projectedSec: Double, bestAlternativeEtaSec: Double?, slowSinceMs: Long?, nowMs: Long, policy: OfflinePolicy): SlowChapterState {
        if (bestAlternativeEtaSec != null && projectedSec > policy.hedge.readerSlowEtaRatio * bestAlternativeEtaSec) {
            val since = slowSinceMs ?: nowMs
            return SlowChapterState(since, nowMs - since >= policy.hedge.readerSlowForMs)
        }
        return SlowChapterState(null, false)
    }

    /**
     * Zero inside the visible range, otherwise pages away from its nearer end.
     */
    private fun distance(first: Int, last: Int, index: Int): Int = when {
        index < first -> first - index
        index > last -> index - last
        else -> 0
    }
}
