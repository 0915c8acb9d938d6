package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/** Чистые правила circuit breaker. */
object CircuitRules {

    fun initial(nowMs: Long): CircuitState =
        CircuitState(false, 0L, 0, 0, emptyList(), nowMs)

    /** Фаза на момент now: open с истёкшим openUntil → half-open. */
    fun phase(state: CircuitState, nowMs: Long): CircuitPhase = when {
        !state.open -> CircuitPhase.CLOSED
        // Half-open is never stored; it appears once nowMs reaches openUntilMs.
        nowMs >= state.openUntilMs -> CircuitPhase.HALF_OPEN
        else -> CircuitPhase.OPEN
    }

    /** Доля успехов в окне; пустое окно = 1.0. */
    fun successRatio(state: CircuitState): Double =
        if (state.outcomes.isEmpty()) 1.0
        else state.outcomes.count { it }.toDouble() / state.outcomes.size

    /** Длительность открытия по числу прошлых открытий: open × 2^n, с капом. */
    fun openDurationMs(reopenCount: Int, policy: OfflinePolicy): Long {
        val cfg = policy.circuit
        // The exponent is capped at 30 so the shift cannot overflow. For example, openMs 30000
        // with reopenCount 2 gives 120000, which openMaxMs may then cap.
        return minOf(cfg.openMaxMs, cfg.openMs * (1L shl minOf(reopenCount, 30)))
    }

    /** Decay: CLOSED и простоял closedSinceMs ≥ reopenDecayMs — прощение истории открытий. */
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
            outcomes = emptyList(), // окно пустеет при открытии
        )

    fun onSuccess(state: CircuitState, nowMs: Long, policy: OfflinePolicy): CircuitState {
        val decayed = decay(state, nowMs, policy)
        return when (phase(decayed, nowMs)) {
            // half-open: исход пробы — единственный, без анализа ratio.
            CircuitPhase.HALF_OPEN -> decayed.copy(
                open = false,
                openUntilMs = 0L,
                consecutiveFailures = 0,
                outcomes = listOf(true), // сброс окна + успешная проба
                closedSinceMs = nowMs,
            )
            // открытый circuit успехов не принимает.
            CircuitPhase.OPEN -> decayed
            // closedSinceMs is left alone, so decay counts from the last close, not the last
            // success.
            CircuitPhase.CLOSED -> decayed.copy(
                consecutiveFailures = 0, // успех обнуляет streak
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
        // blocked открывает circuit сразу и принудительно — даже из open-фазы.
        if (blocked) {
            // Blocked takes the longer of blockedOpenMs and the backoff, and still bumps
            // reopenCount when already open.
            val duration = maxOf(policy.circuit.blockedOpenMs, openDurationMs(decayed.reopenCount, policy))
            return openFor(decayed, nowMs, duration)
        }
        return when (phase(decayed, nowMs)) {
            // любой не-blocked фейл пробы переоткрывает.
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
