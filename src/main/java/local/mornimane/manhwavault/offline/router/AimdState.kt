/*
 * Immutable snapshot of one limiter, replaced whole by AimdRules on each event.
 */
package local.mornimane.manhwavault.offline.router

data class AimdState(
    val cap: Int,
    val pausedUntilMs: Long,
    val windowStartMs: Long,
    val windowSuccesses: Int,
    val windowTransient: Boolean,
    val lastEventAtMs: Long,
)
