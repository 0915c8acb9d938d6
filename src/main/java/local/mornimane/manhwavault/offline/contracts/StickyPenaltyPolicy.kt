package local.mornimane.manhwavault.offline.contracts

/**
 * Scoring weight of the group stickiness penalty, per source mode:
 *   - [balanced]  0.25
 *   - [consistent]  1000
 *   - [fastest]  0.0
 */
data class StickyPenaltyPolicy(
    val balanced: Double = 0.25,
    val consistent: Double = 1e3,
    val fastest: Double = 0.0,
) {
    /**
     * This `when` is exhaustive, so a new SourceMode will not compile until it gets a weight here.
     */
    fun forMode(mode: SourceMode): Double = when (mode) {
        SourceMode.BALANCED -> balanced
        SourceMode.CONSISTENT -> consistent
        SourceMode.FASTEST -> fastest
    }
}
