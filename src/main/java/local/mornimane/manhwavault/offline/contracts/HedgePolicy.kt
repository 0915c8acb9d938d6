package local.mornimane.manhwavault.offline.contracts

/**
 * Thresholds and caps for hedging chapter and reader downloads.
 */
data class HedgePolicy(
    val resolveAfterMs: Long = 8_000,
    val readerResolveAfterMs: Long = 4_000,
    val chapterMinRunMs: Long = 15_000,
    val chapterEtaRatio: Double = 2.0,
    val chapterStallsIn30s: Int = 2,
    val chapterNoProgressMs: Long = 15_000,
    val maxPerActiveChapters: Int = 4,
    val unmeteredOnly: Boolean = true,
    val readerSelectStallMs: Long = 2_500,
    val readerMaxSelectMs: Long = 8_000,
    val readerLoserGraceMs: Long = 15_000,
    val readerAutoSwitchBeforeIndex: Int = 3,
    val readerSlowEtaRatio: Double = 3.0,
    val readerSlowForMs: Long = 10_000,
)
