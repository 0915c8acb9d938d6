package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Reads the process's recent exit reasons to detect a stop from the task
 * manager, and holds background restarts until the user resumes.
 */
class ExitReasonMonitor(
    private val state: HostStateStore,
    private val extras: EngineExtras,
    private val source: ExitInfoSource,
    private val policy: OfflinePolicy,
) {
    /**
     * Runs at host launch. A qualifying task-manager stop newer than the stored
     * cursor forms a one-shot marker and a hold, and the engine is told that
     * the user stopped. The cursor advances past every record read.
     */
    fun evaluateAtStartup() {
        val exits = try {
            source.recentExits()
        } catch (exception: RuntimeException) {
            HostLog.w("Exit reasons unavailable", exception)
            // Returns before touching the state, so the cursor stays put and these records are
            // read again at the next launch.
            return
        }
        // Also guards maxOf below, which throws on an empty list.
        if (exits.isEmpty()) return
        var userStopAt: Long? = null
        state.update { current ->
            val verdict = ExitReasonRule.userStopAtMs(
                exits,
                current,
                policy.hosts.exitHeartbeatWindowMs,
            )
            // Reassigned on every run of the update block, so it holds the last evaluation.
            userStopAt = verdict
            // Never moves backwards. With a cursor of 5000 and records at 3000 and 4000, it stays
            // 5000.
            val checkedUpTo = maxOf(current.exitReasonsCheckedUpToMs, exits.maxOf(ExitRecord::timestampMs))
            if (verdict == null) {
                current.copy(exitReasonsCheckedUpToMs = checkedUpTo)
            } else {
                // The marker and the hold are written in the same update as
                // the cursor.
                current.copy(
                    pendingUserStopAtMs = verdict,
                    hold = HostHold(HoldReason.TASK_MANAGER, verdict),
                    exitReasonsCheckedUpToMs = checkedUpTo,
                )
            }
        }
        userStopAt?.let { verdict ->
            HostLog.i("Task Manager stop detected at $verdict; background restarts held until the user resumes")
            // Called after the state is written, outside the update block.
            extras.markStoppedByUser(verdict)
        }
    }

    /**
     * Consumes the one-shot marker and returns its timestamp, or null when
     * there is none or the user has shown intent at or after it
     * ([HostState.lastUserIntentAtMs]). The cursor is left untouched.
     */
    fun consume(): Long? {
        var result: Long? = null
        state.update { current ->
            val exitAt = current.pendingUserStopAtMs
            when {
                exitAt == null -> current
                // Intent at or after the stop means the user already resumed. The marker is
                // cleared in both branches.
                current.lastUserIntentAtMs != null && current.lastUserIntentAtMs >= exitAt -> {
                    // Reset because the update block may run more than once.
                    result = null
                    current.copy(pendingUserStopAtMs = null)
                }
                else -> {
                    result = exitAt
                    current.copy(pendingUserStopAtMs = null)
                }
            }
        }
        return result
    }
}
