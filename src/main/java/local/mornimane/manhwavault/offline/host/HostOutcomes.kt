/*
 * Three stateless mappings, one per host type, turn an engine outcome into how that host ends its
 * run. Every retry time prefers the outcome's resumeAtMs and falls back to the caller's value,
 * which may itself be null. Nothing is stored, so each result depends only on the arguments.
 */
package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.RunOutcome

/** Maps an engine RunOutcome to the host's continuation, holds, and notice. */
object HostOutcomes {

    /** UIDT: how the job finishes for the given outcome. */
    fun uidt(outcome: RunOutcome, fallbackRetryAtMs: Long?): UidtFinish = when (outcome.kind) {
        RunOutcome.Kind.DRAINED ->
            UidtFinish(false, retryAtMs = null, notice = HostNotice.SUMMARY)

        // Example: resumeAtMs null with fallback 5000 gives retryAtMs 5000; if both are null, the
        // finish still reports WAITING_RETRY but carries no retry time.
        RunOutcome.Kind.WAITING_RETRY ->
            UidtFinish(
                false,
                retryAtMs = outcome.resumeAtMs ?: fallbackRetryAtMs,
                notice = HostNotice.WAITING_RETRY,
            )

        // The first argument is true here and for BUDGET_EXHAUSTED, and false for every other
        // kind.
        RunOutcome.Kind.WAITING_NETWORK ->
            UidtFinish(true, retryAtMs = null, notice = HostNotice.WAITING_NETWORK)

        RunOutcome.Kind.PAUSED_USER ->
            UidtFinish(false, retryAtMs = null, notice = HostNotice.PAUSED_USER)

        RunOutcome.Kind.PAUSED_STORAGE ->
            UidtFinish(false, retryAtMs = null, notice = HostNotice.PAUSED_STORAGE)

        RunOutcome.Kind.WAITING_APP ->
            UidtFinish(false, retryAtMs = null, notice = HostNotice.OPEN_APP)

        // Budget exhaustion sets that flag but posts no notice.
        RunOutcome.Kind.BUDGET_EXHAUSTED -> UidtFinish(true, retryAtMs = null, notice = HostNotice.NONE)
        RunOutcome.Kind.STOPPED -> UidtFinish(false, retryAtMs = null, notice = HostNotice.NONE)
    }

    /** Foreground service: only retry waits carry a retry time; everything else ends without a notice. */
    fun foreground(outcome: RunOutcome, fallbackRetryAtMs: Long?): ForegroundFinish = when (outcome.kind) {
        RunOutcome.Kind.WAITING_RETRY ->
            ForegroundFinish(
                retryAtMs = outcome.resumeAtMs ?: fallbackRetryAtMs,
                notice = HostNotice.WAITING_RETRY,
            )

        else -> ForegroundFinish(retryAtMs = null, notice = HostNotice.NONE)
    }

    /** Worker: the result, notice, retry time and continuation request for an outcome. */
    fun worker(
        outcome: RunOutcome,
        fallbackRetryAtMs: Long?,
        promoted: Boolean,
        continuationAllowed: Boolean,
    ): WorkerDecision = when (outcome.kind) {
        // DRAINED is the only outcome that posts SUMMARY.
        RunOutcome.Kind.DRAINED -> WorkerDecision(result = WorkerResult.SUCCESS, notice = HostNotice.SUMMARY)
        RunOutcome.Kind.WAITING_RETRY ->
            WorkerDecision(
                result = WorkerResult.SUCCESS,
                notice = HostNotice.WAITING_RETRY,
                retryAtMs = outcome.resumeAtMs ?: fallbackRetryAtMs,
            )

        // Only network waits return RETRY; every other worker outcome, retry waits included,
        // returns SUCCESS.
        RunOutcome.Kind.WAITING_NETWORK -> WorkerDecision(result = WorkerResult.RETRY, notice = HostNotice.WAITING_NETWORK)
        RunOutcome.Kind.PAUSED_USER -> WorkerDecision(result = WorkerResult.SUCCESS, notice = HostNotice.PAUSED_USER)
        RunOutcome.Kind.PAUSED_STORAGE -> WorkerDecision(result = WorkerResult.SUCCESS, notice = HostNotice.PAUSED_STORAGE)
        RunOutcome.Kind.WAITING_APP -> WorkerDecision(result = WorkerResult.SUCCESS, notice = HostNotice.OPEN_APP)
        // Order matters: a disallowed continuation wins over promoted, so promoted=true with
        // continuationAllowed=false gives CONTINUE_LIMIT and no continuation request. Allowed and
        // promoted requests a continuation with no notice; allowed but not promoted requests one
        // with PLAIN_SLOW.
        RunOutcome.Kind.BUDGET_EXHAUSTED -> when {
            !continuationAllowed ->
                WorkerDecision(result = WorkerResult.SUCCESS, notice = HostNotice.CONTINUE_LIMIT)

            promoted ->
                WorkerDecision(result = WorkerResult.SUCCESS, notice = HostNotice.NONE, requestContinuation = true)

            else ->
                WorkerDecision(result = WorkerResult.SUCCESS, notice = HostNotice.PLAIN_SLOW, requestContinuation = true)
        }
        RunOutcome.Kind.STOPPED -> WorkerDecision(result = WorkerResult.SUCCESS, notice = HostNotice.NONE)
    }
}
