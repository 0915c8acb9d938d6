package local.mornimane.manhwavault.offline.router

/** All values the circuit decision may need. */
data class CircuitState(
    val open: Boolean,
    val openUntilMs: Long,
    val reopenCount: Int,
    val consecutiveFailures: Int,
    val outcomes: List<Boolean>,
    val closedSinceMs: Long,
)
