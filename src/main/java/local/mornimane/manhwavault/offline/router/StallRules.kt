package local.mornimane.manhwavault.offline.router

import kotlin.math.max
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Stall geometry. Only the three adaptive soft deadlines scale with the origin's measured
 * p50; the hard backstops come straight from the transfer policy's connect and read timeouts.
 */
object StallRules {

    /**
     * Soft TTFB is clamped to the lane's range, e.g. a factor of 2.5 on a p50 of 400 ms gives 1000
     * ms before clamping.
     */
    fun thresholds(
        lane: Lane,
        p50TtfbMs: Long?,
        p50PageMs: Long?,
        policy: OfflinePolicy,
    ): StallThresholds {
        val s = policy.stall
        val reader = lane == Lane.READ
        // The reader lane has its own TTFB curve and clamp range.
        val ttfbFactor = if (reader) s.readerTtfbFactor else s.ttfbFactor
        val ttfbMin = if (reader) s.readerTtfbMinMs else s.ttfbMinMs
        val ttfbMax = if (reader) s.readerTtfbMaxMs else s.ttfbMaxMs
        val ttfb = if (p50TtfbMs != null) {
            Math.round(ttfbFactor * p50TtfbMs).coerceIn(ttfbMin, ttfbMax)
        } else {
            ttfbMax // cold origin: the lane's own maximum, not the general one
        }
        val slowFactor = if (reader) s.readerSlowPageFactor else s.slowPageFactor
        val basePage = p50PageMs ?: policy.selection.defaultPageMs
        val noProgress = if (reader) s.readerNoProgressMs else s.noProgressMs
        // The slow-page floor is never below the lane's TTFB minimum, so a fast origin's tiny p50
        // cannot fire it early. A factor of 3 on an 800 ms page gives 2400 ms.
        val slowPage = max(ttfbMin, Math.round(slowFactor * basePage))
        return StallThresholds(
            ttfbMs = ttfb,
            noProgressMs = noProgress,
            slowPageMs = slowPage,
            hardHeadersMs = policy.transfer.connectTimeoutMs + policy.transfer.readTimeoutMs,
            hardNoProgressMs = policy.transfer.readTimeoutMs,
        )
    }

    fun verdict(probe: StallProbe, limits: StallThresholds): StallVerdict {
        // Hard limits are tested before soft ones, so HARD wins whenever both have passed.
        if (!probe.headersReceived) {
            if (probe.elapsedMs >= limits.hardHeadersMs) return StallVerdict.HARD
            if (probe.elapsedMs >= limits.ttfbMs) return StallVerdict.TTFB
            return StallVerdict.NONE
        }
        if (probe.sinceProgressMs >= limits.hardNoProgressMs) return StallVerdict.HARD
        if (probe.sinceProgressMs >= limits.noProgressMs) return StallVerdict.NO_PROGRESS
        val expected = probe.expectedBytes
        // Unknown or zero expected length never yields SLOW_PAGE. `bytesReceived * 2 < expected`
        // means under half received.
        if (expected != null && expected > 0 && probe.elapsedMs >= limits.slowPageMs &&
            probe.bytesReceived * 2 < expected
        ) return StallVerdict.SLOW_PAGE
        return StallVerdict.NONE
    }

    /**
     * Next worth checking, based on what can still change: no soft deadline is rechecked after
     * it fired (`softDone`), and pieces already in the past are ignored — they would answer
     * "now" forever.
     */
    fun nextCheckInMs(probe: StallProbe, limits: StallThresholds, softDone: Boolean): Long {
        val candidates = ArrayList<Long>(4)
        if (!probe.headersReceived) {
            candidates += limits.hardHeadersMs - probe.elapsedMs
            if (!softDone) candidates += limits.ttfbMs - probe.elapsedMs
        } else {
            candidates += limits.hardNoProgressMs - probe.sinceProgressMs
            if (!softDone) {
                candidates += limits.noProgressMs - probe.sinceProgressMs
                val expected = probe.expectedBytes
                if (expected != null && expected > 0 && probe.bytesReceived * 2 < expected) {
                    candidates += limits.slowPageMs - probe.elapsedMs
                }
            }
        }
        // If no positive wait remains, 0 asks for an immediate check.
        return candidates.filter { it > 0 }.minOrNull() ?: 0
    }
}
