package local.mornimane.manhwavault.offline.contracts

/**
 * Detector thresholds. All derivable constants are overridable here.
 */
data class StallPolicy(
    val ttfbFactor: Double = 3.0,
    val ttfbMinMs: Long = 2500,
    val ttfbMaxMs: Long = 8000,
    val noProgressMs: Long = 6000,
    val slowPageFactor: Double = 3.0,
    val readerTtfbFactor: Double = 2.0,
    val readerTtfbMinMs: Long = 1500,
    val readerTtfbMaxMs: Long = 5000,
    val readerNoProgressMs: Long = 4000,
    val readerSlowPageFactor: Double = 2.0,
    /** Max hedged duplicates in flight per page. */
    val duplicatesPerPage: Int = 1,
    /** Aggregate active-fetch cap per lane-group. */
    val duplicatesActivePerLaneGroup: Int = 3,
)
