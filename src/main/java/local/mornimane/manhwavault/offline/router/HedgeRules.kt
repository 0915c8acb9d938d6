/*
 * Stateless chapter-hedging functions: a remaining-time projection, a cap on concurrent hedges,
 * and decide, which returns None, ReResolveSame or Hedge. decide first applies early exits for the
 * reader lane, token expiry, impending expiry and minimum run time. It then scans the alternatives
 * for the lowest-scoring eligible release and needs a trigger reason for the current attempt. Only
 * after that does it apply the no-alternative, already-hedged and cap checks.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.SourceMode

/**
 * Pure chapter-hedging policy. Mutable reaction state and clocks remain in
 * [HedgeAdvisor]; every decision is deterministic for fake time and network.
 *
 * Projection: `projected=(pages_total-pages_done)*elapsed/pages_done`. When no
 * page has completed, bytes fall back to `(pages_total*page_bytes-bytes_done)
 * /(bytes_done/elapsed)`. The caller supplies the per-page byte estimate.
 */
object HedgeRules {
    fun projectedRemainingSeconds(
        nowMs: Long,
        startedAtMs: Long,
        pagesDone: Int,
        pagesTotal: Int,
        bytesDone: Long,
        pageBytesEstimate: Double,
    ): Double {
        // With 40 pages total, 10 done and 20s elapsed, the result is 30 * 20 / 10 = 60 seconds.
        val remainingPages = maxOf(0, pagesTotal - pagesDone)
        if (remainingPages == 0) return 0.0
        // Flooring at one millisecond avoids division by zero and a negative elapsed time.
        val elapsedSeconds = maxOf(0.001, (nowMs - startedAtMs) / 1000.0)
        if (pagesDone > 0) return remainingPages * elapsedSeconds / pagesDone
        // Byte fallback example: 200000 bytes in 10s gives a rate of 20000 B/s; with 10 pages at
        // 100000 bytes each, (1000000 - 200000) / 20000 = 40 seconds.
        if (bytesDone > 0) {
            val rate = bytesDone / elapsedSeconds
            return maxOf(0.0, pagesTotal * pageBytesEstimate - bytesDone) / rate
        }
        // Nothing downloaded yet gives infinity, so any finite alternative ETA satisfies the
        // eta-ratio trigger.
        return Double.POSITIVE_INFINITY
    }

    /**
     * Integer division with a floor of one: 7 active chapters with maxPerActiveChapters 3 allow 2
     * hedges, and 2 active chapters still allow 1.
     */
    fun maxActiveHedges(activeChapters: Int, policy: OfflinePolicy): Int =
        maxOf(
            1,
            activeChapters / policy.hedge.maxPerActiveChapters,
        )

    /**
     * Precedence: reader lane → token-expired reaction → impending expiry
     * → minimum run → trigger → alternative present → already hedged → cap
     * → best scored eligible alternative.
     */
    fun decide(
        input: ChapterHedgeInput,
        families: HostFamilies,
        policy: OfflinePolicy,
    ): ChapterHedgeDecision {
        val hedge = policy.hedge
        if (input.lane == Lane.READ) return ChapterHedgeDecision.None("reader-lane")
        if (input.tokenExpiredSeen) return ChapterHedgeDecision.ReResolveSame("token-expired")
        val expiresAtMs = input.expiresAtMs
        // With expiry at 60000 and reResolveBeforeExpiryMs 10000, any now of 50000 or later
        // re-resolves.
        if (expiresAtMs != null && input.nowMs >= expiresAtMs - policy.engine.reResolveBeforeExpiryMs) {
            return ChapterHedgeDecision.ReResolveSame("expiring")
        }
        if (input.nowMs - input.startedAtMs < hedge.chapterMinRunMs) return ChapterHedgeDecision.None("min-run")

        val currentIsMangadex = families.isMangadexSource(input.release.source, input.family)
        val serverBiasSeconds = policy.selection.serverRankBiasMs / 1000.0
        // Best alternative as (release, eta seconds, score); the first lowest score wins.
        var best: Triple<ReleaseRef, Double, Double>? = null
        for (ref in input.alternatives) {
            // Skips alternatives for the same chapter id, alternatives in the current family,
            // Mangadex-to-Mangadex moves and families whose circuit is open.
            if (ref.chapterId == input.release.chapterId) continue
            val family = HostFamilies.familyForSource(ref.source, input.sourceFamilies)
            if (family == input.family) continue
            if (currentIsMangadex && families.isMangadexSource(ref.source, family)) continue
            val familyStats = input.families[family] ?: SourceScoring.defaultFamilyStats(family, families)
            if (familyStats.circuit == CircuitPhase.OPEN) continue
            val sourceStats = input.sources[ref.source] ?: SourceStats.DEFAULT
            val etaSeconds =
                SourceScoring.etaSeconds(sourceStats, familyStats, input.pagesTotal, input.lane, policy)
            // Sources missing from serverOrder rank after every listed one.
            val serverIndex = input.serverOrder.indexOf(ref.source).let { value ->
                if (value < 0) input.serverOrder.size else value
            }
            // With failurePenaltyWeight 2, failure rate 0.1 and an ETA of 30s, the base is 1.2 *
            // 30 = 36; at server index 2 with a 500 ms bias, the score is 37.
            val score = (1 + policy.selection.failurePenaltyWeight * SourceScoring.failureRate(sourceStats, familyStats)) *
                etaSeconds + serverIndex * serverBiasSeconds
            // The strict comparison keeps the earlier alternative on ties.
            if (best == null || score < best.third) {
                best = Triple(ref, etaSeconds, score)
            }
        }

        val currentFamily = input.families[input.family] ?: SourceScoring.defaultFamilyStats(input.family, families)
        // The first matching trigger wins; eta-ratio is considered only when a best alternative
        // exists and the source mode is not CONSISTENT.
        val reason = when {
            currentFamily.circuit == CircuitPhase.OPEN -> "circuit-open"
            input.nowMs - input.lastProgressAtMs >= hedge.chapterNoProgressMs -> "no-progress"
            input.stallsLast30s >= hedge.chapterStallsIn30s -> "stalls"
            best != null && input.sourceMode != SourceMode.CONSISTENT -> {
                val residual = projectedRemainingSeconds(
                    input.nowMs,
                    input.startedAtMs,
                    input.pagesDone,
                    input.pagesTotal,
                    input.bytesDone,
                    currentFamily.ewmaPageBytes ?: policy.selection.defaultPageBytes.toDouble(),
                )
                // A residual of 90s against a best ETA of 40s with a ratio of 2.0 fires, because
                // 90 > 80.
                if (residual > hedge.chapterEtaRatio * best.second) "eta-ratio" else null
            }
            else -> null
        } ?: return ChapterHedgeDecision.None(if (best == null) "no-alternative" else "healthy")
        // Reached when the circuit, no-progress or stall triggers fire but no alternative survived
        // filtering.
        if (best == null) return ChapterHedgeDecision.None("no-alternative")
        if (input.alreadyHedged) return ChapterHedgeDecision.None("already-hedged")
        if (input.activeHedges >= maxActiveHedges(input.activeChapters, policy)) return ChapterHedgeDecision.None("hedge-cap")
        // On a non-unmetered network under an unmetered-only policy, the decision is flagged as a
        // switch rather than a hedge.
        val preferUnmetered = hedge.unmeteredOnly && input.network != NetworkKind.UNMETERED
        return ChapterHedgeDecision.Hedge(
            target = best.first,
            preferSource = best.first.source,
            switchInsteadOfHedge = preferUnmetered,
            reason = reason,
        )
    }
}
