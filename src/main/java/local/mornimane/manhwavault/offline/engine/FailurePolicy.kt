/*
 * Turns an ErrorClass from a page transfer (onPage) or a chapter resolve (onResolve) into a
 * FailureDecision. Each decision is based on chapter and attempt counters plus the TransferPolicy
 * ladders and caps. Nothing here changes state. Updated counters come back inside the decision,
 * such as a Park or RetryResolve count. guardTripped is a separate check of the tried-release and
 * six-hour resolve caps.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import local.mornimane.manhwavault.offline.contracts.TransferPolicy

/**
 * Maps transfer and resolve errors to failure decisions as pure functions of their inputs.
 */
object FailurePolicy {

    /**
     * Length, in milliseconds, of the window that guardTripped measures from resolvesWindowStart.
     */
    const val SIX_HOURS_MS = 21_600_000L

    fun onPage(
        error: ErrorClass,
        chapter: ChapterRow,
        attempt: AttemptRow,
        nowMs: Long,
        policy: TransferPolicy,
    ): FailureDecision = when (error) {
        ErrorClass.CANCELLED, ErrorClass.DEVICE_OFFLINE -> FailureDecision.Requeue
        ErrorClass.DISK_FULL -> FailureDecision.PauseStorage
        ErrorClass.AUTH_UNAVAILABLE -> FailureDecision.WaitAuth
        ErrorClass.AWAITING_SOURCE -> await(nowMs, policy, "No readable source is available yet.")
        // Transient host errors and stalls climb the park ladder, which ends in excluding the
        // release once the park cap is reached.
        ErrorClass.HOST_TRANSIENT, ErrorClass.STALL -> park(chapter, attempt, nowMs, policy)
        ErrorClass.TOKEN_EXPIRED ->
            if (attempt.tokenRetry) {
                FailureDecision.ExcludeRelease(
                    attempt.release.chapterId, ErrorClass.RELEASE_PERMANENT,
                )
            } else {
                FailureDecision.ReResolveSame("token-expired")
            }
        ErrorClass.SOURCE_BLOCKED, ErrorClass.RELEASE_PERMANENT,
        -> FailureDecision.ExcludeRelease(attempt.release.chapterId, error)
        // Invalid images are recorded under RELEASE_PERMANENT, not under their own class.
        ErrorClass.INVALID_IMAGE ->
            FailureDecision.ExcludeRelease(attempt.release.chapterId, ErrorClass.RELEASE_PERMANENT)
    }

    private fun park(
        chapter: ChapterRow,
        attempt: AttemptRow,
        nowMs: Long,
        policy: TransferPolicy,
    ): FailureDecision {
        // The cap is checked before the ladder: with parksBeforeExclude 3 and parks 3, the release
        // is excluded rather than parked a fourth time.
        if (chapter.parks >= policy.parksBeforeExclude) {
            return FailureDecision.ExcludeRelease(attempt.release.chapterId, ErrorClass.HOST_TRANSIENT)
        }
        val ladder = policy.parkDelaysMs
        // The index clamps to the last rung: with ladder [60000, 300000] and parks 5, the delay is
        // 300000. An empty ladder parks with no delay.
        val delay = if (ladder.isEmpty()) 0L else ladder[minOf(chapter.parks, ladder.size - 1)]
        return FailureDecision.Park(nowMs + delay, chapter.parks + 1)
    }

    fun onResolve(
        error: ErrorClass,
        code: String?,
        chapter: ChapterRow,
        choice: SourceChoice,
        steering: Boolean,
        nowMs: Long,
        policy: TransferPolicy,
    ): FailureDecision = when (error) {
        // Cancellation or going offline retries at once and leaves resolveTries unchanged.
        ErrorClass.CANCELLED, ErrorClass.DEVICE_OFFLINE ->
            FailureDecision.RetryResolve(nowMs, chapter.resolveTries)
        ErrorClass.DISK_FULL, ErrorClass.HOST_TRANSIENT, ErrorClass.STALL,
        ErrorClass.TOKEN_EXPIRED,
        -> {
            val ladder = policy.resolveRetryDelaysMs
            // With a two-rung ladder, tries 0 waits ladder[0] and becomes 1. Tries 2 waits
            // resolveParkMs and resets to 0, so the ladder starts over.
            if (chapter.resolveTries < ladder.size) {
                FailureDecision.RetryResolve(nowMs + ladder[chapter.resolveTries], chapter.resolveTries + 1)
            } else {
                FailureDecision.RetryResolve(nowMs + policy.resolveParkMs, 0)
            }
        }
        ErrorClass.AUTH_UNAVAILABLE -> FailureDecision.WaitAuth
        ErrorClass.AWAITING_SOURCE ->
            await(nowMs, policy, code ?: "no-source")
        ErrorClass.SOURCE_BLOCKED, ErrorClass.RELEASE_PERMANENT, ErrorClass.INVALID_IMAGE -> {
            val release = choice.preferRelease
            val source = choice.preferSource
            // A preferred release is excluded first. A preferred source is excluded only if the
            // choice is release-only or steering is off. Otherwise the chapter waits with the
            // code, or the error's wire name.
            when {
                release != null -> FailureDecision.ExcludeRelease(release, error)
                source != null &&
                    (choice.releaseOnly || !steering) ->
                    FailureDecision.ExcludeSource(source, error)
                else -> await(nowMs, policy, code ?: error.wire)
            }
        }
    }

    /** True when the tried-release cap is reached, or the resolves cap within the current six-hour window. */
    fun guardTripped(chapter: ChapterRow, nowMs: Long, policy: TransferPolicy): Boolean {
        // The tried-release cap applies whatever the time.
        if (chapter.triedReleases.size >= policy.releaseLoopGuard) return true
        // Resolves count only while the window is open: once six hours have passed since
        // resolvesWindowStart, this returns false whatever resolves6h holds.
        return nowMs - chapter.resolvesWindowStart < SIX_HOURS_MS &&
            chapter.resolves6h >= policy.resolvesPer6h
    }

    fun await(nowMs: Long, policy: TransferPolicy, message: String): FailureDecision.AwaitSource =
        FailureDecision.AwaitSource(nowMs + policy.awaitingSourceRetryMs, message)
}
