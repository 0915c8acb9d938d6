package local.mornimane.manhwavault.offline.contracts

/**
 * Reader invariants for the UI: router on/off, safety net timeout, window and activity pacing.
 */
data class ReaderPolicy(
    val routerEnabled: Boolean = true,
    val safetyNetMs: Long = 15_000L,
    val windowThrottleMs: Long = 250L,
    val activityDebounceMs: Long = 1_000L,
)
