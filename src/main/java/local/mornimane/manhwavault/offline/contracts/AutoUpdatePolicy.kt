/*
 * Defaults are a six-hour period, one-hour flex, 30-minute check interval and 20 background
 * chapters.
 */
package local.mornimane.manhwavault.offline.contracts

data class AutoUpdatePolicy(
    val periodHours: Int = 6,
    val flexHours: Int = 1,
    val checkIntervalMs: Long = 30 * 60_000,
    val maxBackgroundChapters: Int = 20,
)
