package local.mornimane.manhwavault.offline.host

import kotlinx.coroutines.delay

import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.RunOutcome

/**
 * The host continuation loop: run the engine, wait out retry holds that fall
 * within `holdMs` in-process, and stop on any other outcome, after too many
 * quick drains in a row, or when there is no more runnable work.
 */
class HostRunLoop(
    private val engine: EngineControl,
    private val clock: Clock,
) {
    suspend fun run(
        holdMs: Long,
        keepGoing: () -> Boolean,
        runOnce: suspend () -> RunOutcome,
    ): RunOutcome {
        var fastPasses = 0
        var holdFrom: Long? = null
        while (true) {
            val passStarted = clock.elapsedMs()
            val outcome = runOnce()
            when (outcome.kind) {
                RunOutcome.Kind.DRAINED -> {
                    holdFrom = null // progress resets the hold window
                    if (!keepGoing() || !engine.hasRunnableWork(HostWork.ALL_CLASSES)) {
                        return outcome
                    }
                    // Example: passes of 300, 500 and 800 ms give 1, 2 and 3, so the loop returns.
                    // Any pass of 1,000 ms or more resets the count to 0.
                    fastPasses =
                        if (clock.elapsedMs() - passStarted < QUICK_PASS_MS) fastPasses + 1 else 0
                    if (fastPasses >= MAX_QUICK_DRAINS) return outcome
                }

                RunOutcome.Kind.WAITING_RETRY -> {
                    val now = clock.nowMs()
                    // The window starts at the first retry wait after the last drain. Later waits
                    // do not move it.
                    val since = holdFrom ?: now.also { holdFrom = it }
                    val resumeAt = outcome.resumeAtMs
                        ?: engine.earliestRetryAtMs()
                        ?: return outcome
                    // Example: with holdMs 60,000 and the window starting at 10,000, resumeAt
                    // 65,000 waits and 75,000 returns.
                    val withinHold = resumeAt <= since + holdMs
                    if (holdMs <= 0L || !withinHold || !keepGoing()) return outcome
                    // The wait is at least 250 ms, so a resume time already past cannot spin the
                    // loop.
                    delay(maxOf(MIN_WAIT_MS, resumeAt - now))
                    if (!keepGoing()) return outcome
                }

                else -> return outcome
            }
        }
    }

    companion object {
        const val QUICK_PASS_MS = 1_000L
        const val MAX_QUICK_DRAINS = 3
        private const val MIN_WAIT_MS = 250L
    }
}
