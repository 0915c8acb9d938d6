/*
 * Lists the possible outcomes of a failure: three objects carry no data, and the others carry a
 * millisecond time with a count or message, a text reason, or the source or release to exclude
 * with its error class.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.ErrorClass

/**
 * Sealed, so a when expression over it is exhaustive only if it handles every variant.
 */
sealed interface FailureDecision {
    data object Requeue : FailureDecision
    data object WaitAuth : FailureDecision
    data class AwaitSource(val retryAtMs: Long, val message: String) : FailureDecision
    data class RetryResolve(val atMs: Long, val tries: Int) : FailureDecision
    data class Park(val untilMs: Long, val parks: Int) : FailureDecision
    data object PauseStorage : FailureDecision
    data class ReResolveSame(val reason: String) : FailureDecision
    data class ExcludeSource(val source: String, val reason: ErrorClass) : FailureDecision
    data class ExcludeRelease(val releaseId: Long, val reason: ErrorClass) : FailureDecision
}
