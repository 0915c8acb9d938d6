package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/** Pure circuit breaker rules. */
object CircuitRules {

    fun initial(nowMs: Long): CircuitState =
        CircuitState(false, 0L, 0, 0, emptyList(), nowMs)

    /** Phase at nowMs: open with an elapsed openUntil counts as half-open. */
    fun phase(state: CircuitState, nowMs: Long): CircuitPhase = when {
        !state.open -> CircuitPhase.CLOSED
        // Half-open is never stored; it appears once nowMs reaches openUntilMs.
        nowMs >= state.openUntilMs -> CircuitPhase.HALF_OPEN
        else -> CircuitPhase.OPEN
    }

    /** Share of successes in the window; an empty window gives 1.0. */
    fun successRatio(state: CircuitState): Double =
        if (state.outcomes.isEmpty()) 1.0
        else state.outcomes.count { it }.toDouble() / state.outcomes.size

    /** Open duration by the number of past openings: openMs × 2^n, capped. */
    fun openDurationMs(reopenCount: Int, policy: OfflinePolicy): Long {
        val cfg = policy.circuit
        // The exponent is capped at 30 so the shift cannot overflow. For example, openMs 30000
        // with reopenCount 2 gives 120000, which openMaxMs may then cap.
        return minOf(cfg.openMaxMs, cfg.openMs * (1L shl minOf(reopenCount, 30)))
    }

    /** Decay: a circuit CLOSED for at least reopenDecayMs forgets its history of openings. */
    private fun decay(state: CircuitState, nowMs: Long, policy: OfflinePolicy): CircuitState =
        if (!state.open && state.reopenCount > 0 &&
            (nowMs - state.closedSinceMs) >= policy.circuit.reopenDecayMs
        ) {
            state.copy(reopenCount = 0)
        } else {
            state
        }

    /**
     * Keeps only the newest windowSize outcomes.
     */
    private fun push(outcomes: List<Boolean>, outcome: Boolean, policy: OfflinePolicy): List<Boolean> =
        (outcomes + outcome).takeLast(policy.circuit.windowSize)

    private fun openFor(state: CircuitState, nowMs: Long, durationMs: Long): CircuitState =
        state.copy(
            open = true,
            openUntilMs = nowMs + durationMs,
            reopenCount = state.reopenCount + 1,
            consecutiveFailures = 0,
            outcomes = emptyList(), // opening empties the window
        )

    fun onSuccess(state: CircuitState, nowMs: Long, policy: OfflinePolicy): CircuitState {
        val decayed = decay(state, nowMs, policy)
        return when (phase(decayed, nowMs)) {
            // Half-open: the probe's outcome is the only one; the ratio is not checked.
            CircuitPhase.HALF_OPEN -> decayed.copy(
                open = false,
                openUntilMs = 0L,
                consecutiveFailures = 0,
                outcomes = listOf(true), // window reset plus the successful probe
                closedSinceMs = nowMs,
            )
            // An open circuit takes no successes.
            CircuitPhase.OPEN -> decayed
            // closedSinceMs is left alone, so decay counts from the last close, not the last
            // success.
            CircuitPhase.CLOSED -> decayed.copy(
                consecutiveFailures = 0, // a success resets the streak
                outcomes = push(decayed.outcomes, true, policy),
            )
        }
    }

    fun onFailure(
        state: CircuitState,
        nowMs: Long,
        blocked: Boolean,
        policy: OfflinePolicy,
    ): CircuitState {
        // Decay runs before the duration is computed, so a circuit that stayed closed long enough
        // backs off from the base openMs again.
        val decayed = decay(state, nowMs, policy)
        // Blocked opens the circuit at once and unconditionally, even when already open.
        if (blocked) {
            // Blocked takes the longer of blockedOpenMs and the backoff, and still bumps
            // reopenCount when already open.
            val duration = maxOf(policy.circuit.blockedOpenMs, openDurationMs(decayed.reopenCount, policy))
            return openFor(decayed, nowMs, duration)
        }
        return when (phase(decayed, nowMs)) {
            // Any non-blocked failure of the probe reopens.
            CircuitPhase.HALF_OPEN -> openFor(decayed, nowMs, openDurationMs(decayed.reopenCount, policy))
            // Failures while open count toward neither the streak nor the window.
            CircuitPhase.OPEN -> decayed
            CircuitPhase.CLOSED -> {
                var s = decayed.copy(
                    consecutiveFailures = decayed.consecutiveFailures + 1,
                    outcomes = push(decayed.outcomes, false, policy),
                )
                val trippedByStreak = s.consecutiveFailures >= policy.circuit.consecutiveFailures
                // The sample minimum keeps one early failure (ratio 0.0) from tripping a nearly
                // empty window.
                val trippedByRatio =
                    s.outcomes.size >= policy.circuit.windowMinSamples &&
                        successRatio(s) < policy.circuit.minSuccessRatio
                if (trippedByStreak || trippedByRatio) {
                    s = openFor(s, nowMs, openDurationMs(decayed.reopenCount, policy))
                }
                s
            }
        }
    }
}
