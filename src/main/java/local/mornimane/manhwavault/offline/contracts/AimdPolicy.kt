/*
 * Groups tunable limits with defaults: retry-after bounds and a pause in milliseconds, a success
 * threshold, and a six-hour idle reset.
 */
package local.mornimane.manhwavault.offline.contracts

data class AimdPolicy(
    val retryAfterMinMs: Long = 2_000,
    val retryAfterMaxMs: Long = 120_000,
    val defaultPauseMs: Long = 10_000,
    val increaseWindowMs: Long = 60_000,
    val increaseMinSuccesses: Int = 10,
    val idleResetMs: Long = 6 * 60 * 60_000,
)
