/*
 * Computes an adaptive concurrency cap as pure transitions over immutable AimdState values:
 * callers pass in the current state and store the one returned. Each recorded event (success,
 * transient failure or throttle) first runs prepare and then marks its own outcome. A throttle
 * halves the cap and sets a pause, using a Retry-After value clamped by policy or else the
 * default. Calling current reads the effective state without recording an event.
 */
package local.mornimane.manhwavault.offline.router

import kotlin.math.max
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

object AimdRules {
    /**
     * The cap is at least 1, there is no pause, and both the window and the last event start at
     * nowMs.
     */
    fun initial(startCap: Int, nowMs: Long): AimdState =
        AimdState(max(1, startCap), 0L, nowMs, 0, false, nowMs)

    fun pauseMs(retryAfterMs: Long?, policy: OfflinePolicy): Long {
        val aimd = policy.aimd
        // For example, with bounds 1000..60000 a Retry-After of 500 becomes 1000, and a missing
        // value takes defaultPauseMs.
        return if (retryAfterMs != null) retryAfterMs.coerceIn(aimd.retryAfterMinMs, aimd.retryAfterMaxMs) else aimd.defaultPauseMs
    }

    // Resets after idling, closes an elapsed increase window (growing the cap if it was clean) and clamps to the ceiling.
    private fun prepare(state: AimdState, startCap: Int, ceiling: Int, nowMs: Long, policy: OfflinePolicy): AimdState {
        var next = if (nowMs - state.lastEventAtMs >= policy.aimd.idleResetMs) initial(startCap, nowMs) else state
        if (nowMs - next.windowStartMs >= policy.aimd.increaseWindowMs) {
            // One transient failure or throttle in the window blocks growth, however many
            // successes it had.
            val shouldIncrease = next.windowSuccesses >= policy.aimd.increaseMinSuccesses && !next.windowTransient
            next = next.copy(
                cap = if (shouldIncrease) next.cap + 1 else next.cap,
                windowStartMs = nowMs,
                windowSuccesses = 0,
                windowTransient = false,
            )
        }
        // Stamping lastEventAtMs here means every recorded event postpones the idle reset.
        return next.copy(cap = next.cap.coerceIn(1, max(1, ceiling)), lastEventAtMs = nowMs)
    }

    fun onSuccess(state: AimdState, startCap: Int, ceiling: Int, nowMs: Long, policy: OfflinePolicy): AimdState {
        val prepared = prepare(state, startCap, ceiling, nowMs, policy)
        return prepared.copy(windowSuccesses = prepared.windowSuccesses + 1)
    }

    fun onTransient(state: AimdState, startCap: Int, ceiling: Int, nowMs: Long, policy: OfflinePolicy): AimdState =
        prepare(state, startCap, ceiling, nowMs, policy).copy(windowTransient = true)

    fun onThrottle(state: AimdState, startCap: Int, ceiling: Int, retryAfterMs: Long?, nowMs: Long, policy: OfflinePolicy): AimdState {
        val prepared = prepare(state, startCap, ceiling, nowMs, policy).copy(windowTransient = true)
        val pausedUntil = nowMs + pauseMs(retryAfterMs, policy)
        // Checks the pause from before this event, so a burst halves the cap only once. With cap 8
        // and a 1000 ms pause, throttles at t=0 and t=100 give cap 4 and pausedUntilMs 1100, not
        // cap 2.
        return if (nowMs < state.pausedUntilMs) {
            prepared.copy(pausedUntilMs = max(state.pausedUntilMs, pausedUntil))
        } else {
            prepared.copy(cap = max(1, prepared.cap / 2), pausedUntilMs = pausedUntil)
        }
    }

    fun current(state: AimdState, startCap: Int, ceiling: Int, nowMs: Long, policy: OfflinePolicy): AimdState {
        // Unlike prepare, this neither closes the window nor stamps lastEventAtMs.
        val base = if (nowMs - state.lastEventAtMs >= policy.aimd.idleResetMs) initial(startCap, nowMs) else state
        return if (base.cap > ceiling) base.copy(cap = max(1, ceiling)) else base
    }
}
