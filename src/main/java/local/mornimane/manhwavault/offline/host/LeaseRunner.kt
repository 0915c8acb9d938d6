/*
 * Runs one engine lease from start to finish and stamps host state so that other code can see when
 * a run started, that it is still alive, and when no lease is held any more. The lease comes from
 * extras when they return one, otherwise from the engine, and a registry token is taken next to
 * it. A child coroutine refreshes the heartbeat while runUntilIdle works. The finally block tears
 * things down in order: heartbeat, wake lock, registry token, idle stamp, lease.
 */
package local.mornimane.manhwavault.offline.host

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.RunOutcome

/** Runs one engine lease: acquire → wake lock → heartbeat → run → release and close. */
class LeaseRunner(
    private val engine: EngineControl,
    private val registry: LeaseRegistry,
    private val state: HostStateStore,
    private val wakeLocks: WakeLockPort,
    private val clock: Clock,
    private val policy: OfflinePolicy,
    private val extras: EngineExtras? = null,
) {
    /**
     * Returns the outcome of runUntilIdle; any exception it throws still passes through the full
     * cleanup before it propagates.
     */
    suspend fun run(
        slot: HostSlot,
        kind: HostKind,
        budgetMs: Long?,
        classes: Set<JobClass>? = null,
        onHeartbeat: (Long) -> Unit = {},
    ): RunOutcome =
        coroutineScope {
            val lease =
                extras?.acquireLease(kind, budgetMs, classes) ?: engine.acquireLease(kind, budgetMs)
            val token = registry.register(slot, kind)
            val now = clock.nowMs()
            state.update { it.copy(lastRunStartedAtMs = now, runHeartbeatAtMs = now) }

            // The wake lock is taken for foreground and FGS hosts only; it lasts for the budget
            // (or the FGS budget) plus the worker timeout grace.
            val wakeLock =
                if (kind == HostKind.FOREGROUND || kind == HostKind.WORKER_FGS) {
                    try {
                        // With a null budget the FGS budget is used, so a 60000 ms budget and a
                        // 5000 ms grace give a 65000 ms window.
                        val windowMs = (budgetMs ?: policy.hosts.workerFgsBudgetMs) + policy.hosts.workerTimeoutGraceMs
                        wakeLocks.acquire(windowMs)
                    } catch (e: RuntimeException) {
                        // Without the wake lock the lease still runs
                        HostLog.w("Wake lock unavailable", e)
                        null
                    }
                } else {
                    null
                }

            val heartbeat =
                launch {
                    while (isActive) {
                        // The first beat comes one interval after start; start already stamped
                        // runHeartbeatAtMs.
                        delay(policy.hosts.heartbeatMs)
                        val t = clock.nowMs()
                        state.update { it.copy(runHeartbeatAtMs = t) }
                        onHeartbeat(t)
                    }
                }
            HostLog.i("Lease ${kind.wire} started for ${slot.name}")
            try {
                val outcome = engine.runUntilIdle(lease)
                HostLog.i("Lease ${kind.wire} finished: ${outcome.kind}")
                outcome
            } finally {
                // coroutineScope waits for all of its children, and this loop never ends on its
                // own, so run could not return without this cancel.
                heartbeat.cancel()
                wakeLock?.let {
                    try {
                        it.close()
                    } catch (e: RuntimeException) {
                        HostLog.w("Wake lock release failed", e)
                    }
                }
                registry.release(token)
                // The end stamp is written only when this was the last lease held, so overlapping
                // runs in other slots still read as running.
                if (!registry.anyHeld()) {
                    val idleAt = clock.nowMs()
                    state.update { it.copy(lastRunEndedAtMs = idleAt) }
                }
                // The lease is closed last, and a failure here is only logged, so it does not
                // replace the outcome or the exception already in flight.
                try {
                    lease.close()
                } catch (e: Exception) {
                    HostLog.w("Lease close failed", e)
                }
            }
        }
}
