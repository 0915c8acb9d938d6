package local.mornimane.manhwavault.offline.host

/**
 * Pure decision logic: which exit records count as a user stop from the task
 * manager. Kept apart from [ExitReasonMonitor] so it can be tested without
 * Android.
 */
internal object ExitReasonRule {
    /**
     * Latest timestamp among task-manager stops newer than
     * [HostState.exitReasonsCheckedUpToMs] that [qualifies], or null if none.
     */
    fun userStopAtMs(
        exits: List<ExitRecord>,
        state: HostState,
        windowMs: Long,
    ): Long? = exits.asSequence()
        .filter { isTaskManagerStop(it) && it.timestampMs > state.exitReasonsCheckedUpToMs }
        .filter { qualifies(it.timestampMs, state, windowMs) }
        .maxOfOrNull { it.timestampMs }

    /**
     * An exit proves a user stop only if it falls after the last run start and
     * after any user intent, no later than [windowMs] after the run's last
     * heartbeat, and the run had not ended at or after that heartbeat.
     */
    fun qualifies(
        exitAtMs: Long,
        state: HostState,
        windowMs: Long,
    ): Boolean {
        // Without both a run start and a heartbeat, no exit can qualify.
        val started = state.lastRunStartedAtMs ?: return false
        val heartbeat = state.runHeartbeatAtMs ?: return false
        // Example: started 1000, heartbeat 5000, window 3000. An exit at 7000 qualifies because
        // 2000 ≤ 3000, while 9000 and 4000 do not. A lastRunEndedAtMs of 5000 also fails the test.
        return exitAtMs > started &&
            (state.lastUserIntentAtMs == null || exitAtMs > state.lastUserIntentAtMs) &&
            heartbeat <= exitAtMs && (exitAtMs - heartbeat) <= windowMs &&
            (state.lastRunEndedAtMs == null || state.lastRunEndedAtMs < heartbeat)
    }

    /** Description emitted when the user stops the app from the task manager. */
    const val TASK_MANAGER_DESCRIPTION = "stop app"

    /**
     * A record is a task-manager stop when the user requested it and its
     * description contains [TASK_MANAGER_DESCRIPTION], ignoring case.
     */
    fun isTaskManagerStop(record: ExitRecord): Boolean {
        if (!record.userRequested) return false
        val raw = record.description ?: return false
        // A substring match, so "Stop App" or a longer description containing it also counts.
        return raw.contains(TASK_MANAGER_DESCRIPTION, ignoreCase = true)
    }
}
