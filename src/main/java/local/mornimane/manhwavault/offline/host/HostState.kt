package local.mornimane.manhwavault.offline.host

/**
 * Compact state of the host scheduler ([HostScheduler]) - a pure data class.
 */
data class HostState(
    val lastUserIntentAtMs: Long? = null,
    val lastRunStartedAtMs: Long? = null,
    val lastRunEndedAtMs: Long? = null,
    val runHeartbeatAtMs: Long? = null,
    val hold: HostHold? = null,
    val pendingUserStopAtMs: Long? = null,
    /**
     * Moment up to which runtime exit reasons have already been evaluated.
     */
    val exitReasonsCheckedUpToMs: Long = 0L,
    // Automatic plain continuations in a row since the last explicit UI
    // cycle.
    val plainContinuations: Int = 0,
    // Recorded DataSync intervals.
    val dataSync: List<DataSyncInterval> = emptyList(),
)
