package local.mornimane.manhwavault.offline.contracts

/**
 * A single constant set for the client feature.
 *
 * Fields:
 * - drainDebounceMs: drain debounce.
 * - drainScrollDeferMaxMs: bound on max scroll deferral of the drain.
 * - drainBatchLimit: drain batch size per iteration.
 * - manifestWriteMinIntervalMs: minimum interval between manifest writes.
 * - engineTokenCheckThrottleMs: rate limit of engine token checks.
 * - migrationForegroundAbortMs: foreground abort budget of the migration.
 */
data class ClientPolicy(
    val drainDebounceMs: Long = 500,
    val drainScrollDeferMaxMs: Long = 10_000,
    val drainBatchLimit: Int = 500,
    val manifestWriteMinIntervalMs: Long = 2_000,
    val engineTokenCheckThrottleMs: Long = 600_000,
    val migrationForegroundAbortMs: Long = 5_000,
)
