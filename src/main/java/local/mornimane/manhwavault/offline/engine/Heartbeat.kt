package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.delay

import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Writes the `run_heartbeat_at` timestamp forever, waiting the policy's heartbeat interval in between.
 */
internal suspend fun Conductor.runHeartbeat(policy: OfflinePolicy) {
    // The loop never exits by itself; only cancellation, seen at delay, ends it.
    while (true) {
        core.writer.writeWith { meta("run_heartbeat_at", core.clock.nowMs().toString()) }
        delay(policy.hosts.heartbeatMs)
    }
}
