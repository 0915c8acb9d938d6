/*
 * Pairs how a run ended with whether another run must be scheduled and an optional resume time in
 * milliseconds.
 */
package local.mornimane.manhwavault.offline.contracts

data class RunOutcome(
    val kind: Kind,
    val needsReschedule: Boolean,
    val resumeAtMs: Long?,
) {
    enum class Kind {
        DRAINED,
        WAITING_RETRY,
        WAITING_NETWORK,
        WAITING_APP,
        PAUSED_USER,
        PAUSED_STORAGE,
        BUDGET_EXHAUSTED,
        STOPPED,
    }
}
