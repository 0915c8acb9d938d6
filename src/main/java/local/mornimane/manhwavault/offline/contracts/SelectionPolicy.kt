/*
 * Holds the knobs for choosing a source: a starting mode, sticky and failure penalties, a
 * server-rank bias, and fallback size, timing and page-count estimates. Every field has a default,
 * so a no-argument instance is complete.
 */
package local.mornimane.manhwavault.offline.contracts

data class SelectionPolicy(
    val defaultMode: SourceMode = SourceMode.CONSISTENT,
    val stickyPenalty: StickyPenaltyPolicy = StickyPenaltyPolicy(),
    val serverRankBiasMs: Long = 2000L,
    val failurePenaltyWeight: Double = 2.0,
    val defaultPageBytes: Long = 734_003L,
    val defaultPageMs: Long = 1_200L,
    val defaultResolveMs: Long = 2_500L,
    val defaultEstPages: Int = 55,
    val minBytesPerSec: Long = 50_000L,
)
