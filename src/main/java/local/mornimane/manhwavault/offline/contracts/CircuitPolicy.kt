package local.mornimane.manhwavault.offline.contracts

/**
 * Thresholds of the per-host circuit breaker. All times in ms.
 *
 * Fields:
 * - blockedOpenMs: the reset timer of a block-based open (30 minutes by
 *   default).
 * - reopenDecayMs: quiet period after which the reopen backoff stage decays
 *   back to 0.
 */
data class CircuitPolicy(
    val consecutiveFailures: Int = 5,
    val windowSize: Int = 20,
    val windowMinSamples: Int = 10,
    val minSuccessRatio: Double = 0.5,
    val openMs: Long = 60_000,
    val openMaxMs: Long = 600_000,
    val blockedOpenMs: Long = 1_800_000,
    val reopenDecayMs: Long = 1_800_000,
)
