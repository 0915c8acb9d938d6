/*
 * Ranks candidate sources for a download by estimated seconds to finish, raised by failure rate,
 * server-order bias and a sticky penalty against leaving the primary source. gather builds
 * candidates from server order and known releases. withoutOpenCircuits drops families whose
 * circuit is open. rank scores and sorts what remains, and choose turns the first entry into a
 * SourceChoice. Family stats come from the input and fall back to defaults built from HostFamilies
 * when it has none.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.SourceChoice

object SourceScoring {

    /**
     * Stands in for a missing openUntilMs, so circuits with no known reopen time sort after every
     * known one.
     */
    private const val MAX_SAFE_INTEGER = 9007199254740991L

    /**
     * Stats for a family with no history: zero samples, a closed circuit, a full success ratio and
     * the family's starting cap. With zero samples, pageSeconds uses the policy's default page
     * time.
     */
    fun defaultFamilyStats(family: String, families: HostFamilies): FamilyStats =
        FamilyStats(
            samples = 0,
            ewmaBytesPerSec = null,
            ewmaTtfbMs = null,
            ewmaPageBytes = null,
            cap = families.startCapOf(family),
            backlogPages = 0,
            circuit = CircuitPhase.CLOSED,
            openUntilMs = null,
            successRatio = 1.0,
        )

    /**
     * With samples and a measured rate, this is bytes over rate plus time to first byte. For
     * example, 200000 bytes at 100000 B/s with a 300 ms TTFB gives 2.3 s. Flooring the rate at
     * minBytesPerSec keeps slow or zero rates from blowing up the result.
     */
    fun pageSeconds(family: FamilyStats, policy: OfflinePolicy): Double {
        val sel = policy.selection
        return if (family.samples > 0 && family.ewmaBytesPerSec != null) {
            val pageBytes = family.ewmaPageBytes ?: sel.defaultPageBytes.toDouble()
            val rate = maxOf(family.ewmaBytesPerSec, sel.minBytesPerSec.toDouble())
            pageBytes / rate + (family.ewmaTtfbMs ?: 0.0) / 1000.0
        } else {
            sel.defaultPageMs / 1000.0
        }
    }

    /**
     * Sums the resolve time, the wait behind the family backlog (none in the READ lane) and the
     * job's own pages, with both page terms split over at least one parallel slot. For example, 2
     * s per page, cap 4, backlog 8, 10 pages and 0.5 s to resolve give 0.5 + 4 + 5 = 9.5 s.
     */
    fun etaSeconds(
        source: SourceStats,
        family: FamilyStats,
        estPages: Int,
        lane: Lane,
        policy: OfflinePolicy,
    ): Double {
        val perPage = pageSeconds(family, policy)
        val parallel = maxOf(1, family.cap).toDouble()
        val resolve = (source.ewmaResolveMs ?: policy.selection.defaultResolveMs.toDouble()) / 1000.0
        val wait = if (lane == Lane.READ) 0.0 else maxOf(0, family.backlogPages) * perPage / parallel
        val own = maxOf(1, estPages) * perPage / parallel
        return resolve + wait + own
    }

    /**
     * Takes the worse of the source's resolve failures and the family's failure share, clamped to
     * 0..1.
     */
    fun failureRate(source: SourceStats, family: FamilyStats): Double =
        maxOf(
            0.0,
            maxOf(source.resolveFailureRate, 1.0 - family.successRatio),
        ).coerceAtMost(1.0)

    private data class Candidate(
        val source: String,
        val releaseId: Long?,
        val family: String,
        val serverRank: Int,
    )

    /**
     * Server order is added first, so its positions become serverRank. The LinkedHashSet keeps the
     * first position and drops duplicates. Excluded sources still use up a rank. A source with
     * known releases needs one that is not excluded, and the first such release becomes releaseId.
     * A source with no known releases gets a null releaseId.
     */
    private fun gather(input: SourceSelectionInput): List<Candidate> {
        val sources = LinkedHashSet<String>()
        sources.addAll(input.serverOrder.filter { it.isNotEmpty() })
        sources.addAll(input.knownReleases.map { it.source }.filter { it.isNotEmpty() })
        val out = mutableListOf<Candidate>()
        for ((rank, src) in sources.withIndex()) {
            if (input.excludedSources.contains(src)) continue
            val chapters = input.knownReleases.filter { it.source == src }
            val open = chapters.firstOrNull { !input.excludedReleases.contains(it.chapterId) }
            if (chapters.isNotEmpty() && open == null) continue
            out.add(Candidate(src, open?.chapterId, HostFamilies.familyForSource(src, input.sourceFamilies), rank))
        }
        return out
    }

    private fun stats(family: String, input: SourceSelectionInput, families: HostFamilies): FamilyStats =
        input.families[family] ?: defaultFamilyStats(family, families)

    private fun withoutOpenCircuits(
        candidates: List<Candidate>,
        input: SourceSelectionInput,
        families: HostFamilies,
    ): List<Candidate> {
        val live = candidates.filter { stats(it.family, input, families).circuit != CircuitPhase.OPEN }
        // Empty input returns an empty list, and if any circuit is not open, only those candidates
        // are kept.
        if (live.isNotEmpty() || candidates.isEmpty()) return live
        // Every circuit is open: keep the single candidate whose circuit reopens soonest.
        return candidates
            .sortedWith(compareBy<Candidate> { stats(it.family, input, families).openUntilMs ?: MAX_SAFE_INTEGER }
                .thenBy { it.serverRank })
            .take(1)
    }

    fun rank(
        input: SourceSelectionInput,
        families: HostFamilies,
        policy: OfflinePolicy,
    ): List<ScoredSource> {
        val candidates = withoutOpenCircuits(gather(input), input, families)
        // When the primary is not among the candidates, primaryEta is null and no source pays a
        // sticky penalty.
        val primaryId = input.primarySource ?: input.serverOrder.firstOrNull()
        val primary = candidates.find { it.source == primaryId }
        val primaryEta = primary?.let { rankEta(input, families, policy, it).first }
        val penaltyWeight = policy.selection.stickyPenalty.forMode(input.mode)
        val rankBiasS = policy.selection.serverRankBiasMs / 1000.0

        val scored = candidates.map { c ->
            val (eta, failure) = rankEta(input, families, policy, c)
            // A source other than the primary pays the primary's ETA times the mode weight, so
            // switching wins only when it is clearly faster.
            val penalty = if (primaryEta != null && c.source != primaryId) primaryEta * penaltyWeight else 0.0
            // For example, an ETA of 10 s, a failure rate of 0.2, a weight of 2, rank 1 and a 0.5
            // s bias score 10 × 1.4 + 0.5 = 14.5 before the penalty.
            ScoredSource(
                source = c.source,
                releaseId = c.releaseId,
                family = c.family,
                serverRank = c.serverRank,
                circuit = stats(c.family, input, families).circuit,
                etaSec = eta,
                failureRate = failure,
                score = eta * (1 + policy.selection.failurePenaltyWeight * failure) + c.serverRank * rankBiasS + penalty,
            )
        }
        // Lowest score first; ties go by server rank, then by source id.
        return scored.sortedWith(
            compareBy<ScoredSource> { it.score }
                .thenBy { it.serverRank }
                .thenBy { it.source }
        )
    }

    private fun rankEta(
        input: SourceSelectionInput,
        families: HostFamilies,
        policy: OfflinePolicy,
        c: Candidate,
    ): Pair<Double, Double> {
        val famStats = stats(c.family, input, families)
        val srcStats = input.sources[c.source] ?: SourceStats.DEFAULT
        return etaSeconds(srcStats, famStats, input.estPages, input.lane, policy) to failureRate(srcStats, famStats)
    }

    fun choose(
        input: SourceSelectionInput,
        families: HostFamilies,
        policy: OfflinePolicy,
    ): SourceSelection {
        val ranked = rank(input, families, policy)
        val winner = ranked.firstOrNull()
        if (!input.steering) {
            // No preference; gathered sources that did not make the ranking are excluded as well.
            val rankedSet = ranked.map { it.source }.toSet()
            // gather runs again because rank leaves out candidates that the open-circuit filter
            // dropped.
            val unranked = gather(input).filter { !rankedSet.contains(it.source) }.map { it.source }
            return SourceSelection(
                choice = SourceChoice(
                    null,
                    null,
                    false,
                    input.excludedReleases.toSortedSet(),
                    (input.excludedSources + unranked).toSortedSet(),
                    false,
                ),
                ranked = ranked,
                winner = winner,
            )
        }
        // Names the winner's release, or its source when it has no known release; both are null
        // when nothing ranked.
        val choice = SourceChoice(
            winner?.releaseId,
            if (winner != null && winner.releaseId == null) winner.source else null,
            false,
            input.excludedReleases.toSortedSet(),
            input.excludedSources.toSortedSet(),
            false,
        )
        return SourceSelection(choice = choice, ranked = ranked, winner = winner)
    }
}
