/*
 * Runs one coroutine per job id that resolves its dependencies, skips work under a host hold, and
 * otherwise drives the run loop while a sibling coroutine reports byte progress. After the loop,
 * it enqueues any retry and posts a notice carrying the change in committed count. The `stopped`
 * flag is shared by `start`, `stop` and the loop's `keepGoing`. Once it is set, the run ends
 * without calling `finish` on the handle.
 */
package local.mornimane.manhwavault.offline.host

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.MiniJson

/**
 * Runs the offline download loop for a UIDT job start and reports its transfer progress.
 *
 * Whatever the run leaves for later is re-enqueued together with an `mv.offline.retry` retry.
 */
class UidtJobController(private val scope: CoroutineScope) {

    /**
     * `stop` writes these fields while the launched coroutine reads them, possibly on other
     * threads, so each one is volatile.
     */
    private class Active(val handle: UidtJobHandle) {
        @Volatile var job: Job? = null
        @Volatile var stopped = false
        @Volatile var stoppedByUser = false
        @Volatile var deps: UidtRunDeps? = null
    }

    private val active = ConcurrentHashMap<Int, Active>()

    fun isActive(jobId: Int): Boolean = active.containsKey(jobId)

    fun start(handle: UidtJobHandle, resolveDeps: () -> UidtRunDeps): Boolean {
        val entry = Active(handle)
        // When an entry for the same job id is replaced, the old run is marked stopped and
        // cancelled, so it never calls `finish`.
        active.put(handle.jobId, entry)?.let {
            it.stopped = true
            it.job?.cancel()
        }
        entry.job = scope.launch {
            try {
                val deps = resolveDeps()
                entry.deps = deps
                // A user stop that arrives before the dependencies are resolved finds `deps` null
                // in `stop`, so the hold is applied here instead.
                if (entry.stoppedByUser) applyUserStop(deps)
                if (!entry.stopped) {
                    val finish = runJob(deps, entry)
                    if (!entry.stopped) {
                        HostLog.i("UIDT job finished: reschedule=${finish.reschedule}")
                        handle.finish(finish.reschedule)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not treated as a failure that reschedules the
                // job.
                throw e
            } catch (e: Exception) {
                HostLog.e("UIDT run failed", e)
                if (!entry.stopped) handle.finish(true)
            } finally {
                entry.deps?.notifier?.detachUidt(handle)
                // The two-argument `remove` only removes the mapping while it still points to this
                // entry, so a newer run for the same id stays registered.
                active.remove(handle.jobId, entry)
            }
        }
        return true
    }

    /** Returns `true` (reschedule) unless the user stopped the job; a user stop also places a host hold. */
    fun stop(jobId: Int, byUser: Boolean): Boolean {
        active[jobId]?.let {
            it.stopped = true
            it.stoppedByUser = byUser
            it.job?.cancel()
            // The hold is placed in a separate coroutine because the current run is being
            // cancelled.
            if (byUser) it.deps?.let { dep -> scope.launch { applyUserStop(dep) } }
        }
        HostLog.i("UIDT job stopped (user: $byUser)")
        return !byUser
    }

    private fun applyUserStop(deps: UidtRunDeps) {
        val now = deps.clock.nowMs()
        deps.state.update { it.copy(hold = HostHold(HoldReason.USER_STOP, now)) }
        deps.extras.markStoppedByUser(now)
    }

    private suspend fun runJob(deps: UidtRunDeps, entry: Active): UidtFinish {
        val heldBy = deps.state.read().hold
        if (heldBy != null) {
            HostLog.i("UIDT job skipped: host hold ${heldBy.reason.wire}")
            // A held host finishes without rescheduling and without attaching the notifier.
            return UidtFinish(reschedule = false, retryAtMs = null, notice = HostNotice.NONE)
        }
        val progressBefore = deps.engine.progressJson.value
        // This count, taken before the run, is subtracted from the count afterwards to give the
        // notice's `committedDelta`.
        val committedBefore = CommittedCount.of(progressBefore)

        deps.notifier.attachUidt(entry.handle)
        // `coroutineScope` waits for both children, and `reportBytes` never returns on its own.
        // The reporter must therefore be cancelled in `finally`, or the scope would never
        // complete.
        val outcome = coroutineScope {
            val bytesReporter: Job = launch { reportBytes(deps, entry.handle) }
            try {
                deps.runLoop.run(
                    holdMs = deps.policy.hosts.uidtIdleHoldMs,
                    keepGoing = { !entry.stopped },
                    runOnce = { deps.runner.run(HostSlot.UIDT, HostKind.UIDT, null) },
                )
            } finally {
                bytesReporter.cancel()
            }
        }

        val finish = HostOutcomes.uidt(outcome, deps.engine.earliestRetryAtMs())
        finish.retryAtMs?.let { at ->
            try { deps.scheduler.enqueueRetry(at, null) } catch (e: RuntimeException) {
                HostLog.e("Could not enqueue mv.offline.retry", e)
            }
        }

        val progressAfter = deps.engine.progressJson.value
        deps.notifier.notice(
            notice = finish.notice,
            snapshotJson = progressAfter,
            committedDelta = CommittedCount.of(progressAfter) - committedBefore,
            retryAtMs = finish.retryAtMs,
        )
        return finish
    }

    /** Periodically reports transferred bytes, estimated from the engine's live speed, to the job handle. */
    private suspend fun reportBytes(deps: UidtRunDeps, handle: UidtJobHandle) {
        val intervalMs = deps.policy.notifications.uidtByteReportMs
        var transferred = 0L
        // A value of -1 means no estimate has been reported yet, and `shouldUpdateEstimate` treats
        // any value of 0 or below as "report now".
        var lastRemaining = -1L
        var lastElapsed = deps.clock.elapsedMs()
        while (true) {
            delay(intervalMs)
            val now = deps.clock.elapsedMs()
            val bps = bytesPerSec(deps.engine.progressJson.value)
            // For example, 2,000,000 bytes per second over 500 ms adds 1,000,000 bytes. `max`
            // keeps a negative product from lowering the running total.
            transferred += max(0L, bps * (now - lastElapsed) / 1000)
            lastElapsed = now
            try {
                handle.reportTransferredBytes(transferred)
                val remaining = deps.engine.estimatedRemainingBytes()
                // With a previous estimate of 1000, a new value of 1050 gives 50 × 10 = 500, which
                // is not above 1000, so it is skipped. A new value of 1200 gives 2000, which is
                // above 1000, so it is reported.
                if (remaining > 0 && shouldUpdateEstimate(lastRemaining, remaining)) {
                    handle.reportEstimatedBytes(transferred + remaining)
                    lastRemaining = remaining
                }
            } catch (e: RuntimeException) {
                // A failed report is logged and the loop keeps its totals and continues.
                HostLog.w("UIDT byte report failed", e)
            }
        }
    }

    companion object {
        /** Only report a new estimate when none was reported yet or it moved by more than 10%. */
        fun shouldUpdateEstimate(previous: Long, next: Long): Boolean =
            previous <= 0L || abs(next - previous) * 10 > previous

        /**
         * The result is 0 when the JSON does not parse, is not an object, or lacks a numeric
         * `bytesPerSec`. Fractional rates are truncated by `toLong`.
         */
        fun bytesPerSec(snapshotJson: String): Long = try {
            ((MiniJson.parse(snapshotJson) as? JsonObject)?.get("bytesPerSec") as? JsonNumber)?.toDouble()
                ?.toLong() ?: 0L
        } catch (_: IllegalArgumentException) {
            0L
        }
    }
}
