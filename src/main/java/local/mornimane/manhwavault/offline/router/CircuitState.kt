package local.mornimane.manhwavault.offline.router

/** Toutes les valeurs que la décision de circuit peut exiger. */
data class CircuitState(
    val open: Boolean,
    val openUntilMs: Long,
    val reopenCount: Int,
    val consecutiveFailures: Int,
    val outcomes: List<Boolean>,
    val closedSinceMs: Long,
)
