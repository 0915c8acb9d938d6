/*
 * Marks a resolve as primary, tied to one attempt, or hedged from one, with reasons.
 */
package local.mornimane.manhwavault.offline.engine

sealed interface ResolvePurpose {
    data object Primary : ResolvePurpose
    data class Same(val attemptId: String, val reason: String) : ResolvePurpose
    data class Hedge(val fromAttemptId: String, val switch: Boolean, val reason: String) : ResolvePurpose
}
