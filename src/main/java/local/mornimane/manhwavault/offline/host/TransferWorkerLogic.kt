package local.mornimane.manhwavault.offline.host

import kotlinx.coroutines.withTimeoutOrNull
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.RunOutcome

/**
 * Platform-free core of [OfflineTransferWorker] — everything about one execution except
 * WorkManager's own types. The concrete `Worker` forwards here with lambdas.
 */
class TransferWorkerLogic(
    private val engine: EngineControl,
    private val runner: LeaseRunner,
    private val scheduler: HostScheduler,
    private val state: HostStateStore,
    private val ledger: DataSyncLedger,
    private val notifier: HostNotifier,
    /** Worker budgets, timeout grace and the continuation cap. */
    private val policy: OfflinePolicy,
    /** Build.VERSION.SDK_INT, passed to the dataSync budget lookup. */
    private val sdkInt: Int,
    private val clock: Clock,
) {

    /**
     * Run one execution as [workName]. [promote] is the host's foreground
     * promotion: it must call `setForeground(getForegroundInfo())` from WITHIN
     * WorkManager's execution and return `true` on success. Returns the
     * `Result` both the dataSync and the plain Worker shapes consume.
     */
    suspend fun run(
        workName: String,
        /** setForeground(info) + return true; false on refusal. */
        promote: suspend () -> Boolean,
    ): WorkerResult {
        // A hold ends the run as SUCCESS, so WorkManager does not retry it while the hold is set.
        if (state.read().hold != null) {
            HostLog.i("$workName skipped: host hold ${state.read().hold?.reason?.wire}")
            return WorkerResult.SUCCESS
        }
        // With no runnable work it returns before any promotion or ledger entry is made.
        if (!engine.hasRunnableWork(HostWork.ALL_CLASSES)) return WorkerResult.SUCCESS
        // Taken before running, so the finished notice can report only the items this run
        // committed.
        val baseline = CommittedCount.of(engine.progressJson.value)
        // No FGS when the dataSync budget is below the floor.
        val fgsBudget = ledger.fgsBudgetMs(clock.nowMs(), sdkInt)
        // Short-circuit: promote is never attempted below the floor, and a throwing promote counts
        // as a refusal, so the run goes plain.
        val canRunFgs =
            fgsBudget >= MIN_FGS_BUDGET_MS &&
                try {
                    promote()
                } catch (t: RuntimeException) {
                    HostLog.w("setForeground refused", t)
                    false
                }
        val kind = if (canRunFgs) HostKind.WORKER_FGS else HostKind.WORKER_PLAIN
        // Promoted runs get the remaining dataSync budget; plain runs the policy's budget.
        val budget =
            if (canRunFgs) {
                fgsBudget
            } else {
                policy.hosts.workerPlainBudgetMs
            }
        // Integer division truncates, so a budget of 90_500 ms is logged as "90 s".
        HostLog.i("$workName running as ${kind.wire}, budget ${budget / 1000} s")
        // Only promoted runs open a ledger entry, so touch and end record dataSync time only.
        val opened = if (canRunFgs) ledger.begin(clock.nowMs()) else null
        // A timeout yields null, which is reported as BUDGET_EXHAUSTED.
        val outcome =
            try {
                // The grace lets the runner settle past its deadline; an
                // overshoot must not pin this worker.
                withTimeoutOrNull(budget + policy.hosts.workerTimeoutGraceMs) {
                    runner.run(
                        slot = HostSlot.TRANSFER_WORKER,
                        kind = kind,
                        budgetMs = budget,
                        null,
                    ) { heartbeatAtMs -> opened?.let { ledger.touch(it, heartbeatAtMs) } }
                } ?: RunOutcome(RunOutcome.Kind.BUDGET_EXHAUSTED, true, null)
            } finally {
                // Runs on timeout, exception and cancellation, so a ledger entry that was opened
                // is always ended.
                opened?.let { ledger.end(it, clock.nowMs()) }
            }
        return finish(workName, outcome, canRunFgs, baseline)
    }

    /** Called when WorkManager stops the worker; an FGS timeout marks the dataSync budget exhausted. */
    fun onStopped(workName: String, foregroundServiceTimeout: Boolean) {
        HostLog.i("$workName stopped by WorkManager (fgs timeout: $foregroundServiceTimeout)")
        if (foregroundServiceTimeout) {
            // After this, fgsBudgetMs may drop below the floor and later runs go plain.
            ledger.markExhausted(clock.nowMs())
            // One notice so the FGS-stop cause isn't invisible.
            notifier.notice(HostNotice.FGS_TIMEOUT, engine.progressJson.value, 0, null)
        }
    }

    private fun finish(
        workName: String,
        outcome: RunOutcome,
        fgs: Boolean,
        baseline: Int,
    ): WorkerResult {
        // Plain continuations left under the policy's cap.
        val hasContinuationBudget =
            state.read().plainContinuations < policy.hosts.plainContinuationMax
        val decision =
            HostOutcomes.worker(
                outcome = outcome,
                fallbackRetryAtMs = engine.earliestRetryAtMs(),
                promoted = fgs,
                continuationAllowed = hasContinuationBudget,
            )
        val payload = engine.progressJson.value
        if (decision.requestContinuation) {
            // Counted before the enqueue, so a continuation that fails to enqueue still uses up
            // one of the capped slots.
            state.update { it.copy(plainContinuations = it.plainContinuations + 1) }
            try {
                scheduler.enqueueContinuation(workName)
            } catch (e: RuntimeException) {
                HostLog.e("Could not enqueue mv.offline.cont", e)
            }
        } else if (outcome.kind == RunOutcome.Kind.DRAINED) {
            // A drain resets the continuation count.
            state.update {
                // Hands back the same instance when the count is already zero.
                if (it.plainContinuations == 0) it else it.copy(plainContinuations = 0)
            }
        }
        // A retry that fails to enqueue is only logged, and the decided result is still returned.
        decision.retryAtMs?.let { at ->
            try {
                scheduler.enqueueRetry(at, workName)
            } catch (e: RuntimeException) {
                HostLog.e("Could not enqueue mv.offline.retry", e)
            }
        }
        // For example, 12 committed at the start and 15 now gives 3 items.
        val items = CommittedCount.of(payload) - baseline
        notifier.notice(decision.notice, payload, items, decision.retryAtMs)
        return decision.result
    }

    companion object {
        // Smallest dataSync budget worth promoting to a foreground service for.
        const val MIN_FGS_BUDGET_MS = 60_000L
    }
}
