/*
 * Holds immutable tunables with defaults; decayAfterMs works out to six hours, persistEveryMs to
 * thirty seconds.
 */
package local.mornimane.manhwavault.offline.contracts

data class HealthPolicy(
    val ewmaAlpha: Double = 0.2,
    val decayAfterMs: Long = 6L * 60 * 60 * 1000,
    val persistEveryMs: Long = 30_000L,
    val durationWindow: Int = 20,
    val sourceResolveWindow: Int = 10,
)
