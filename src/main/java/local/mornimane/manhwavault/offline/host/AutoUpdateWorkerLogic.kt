package local.mornimane.manhwavault.offline.host

import kotlinx.coroutines.withTimeoutOrNull
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.RunOutcome

/**
 * The AUTO worker's decisions: should this run start, and if yes, for how long.
 */
class AutoUpdateWorkerLogic(
    private val runner: LeaseRunner,
    private val state: HostStateStore,
    private val policy: OfflinePolicy,
) {
    /**
     * One AUTO run, or `null` when it must not run at all.
     */
    suspend fun run(): RunOutcome? {
        // A held host means this run is skipped.
        if (state.read().hold != null) return null
        // The runner gets the plain budget as its own limit; the outer timeout below only adds the
        // grace on top.
        val budget = policy.hosts.workerPlainBudgetMs
        // With a non-negative grace the runner's budget runs out first, so cancellation here only
        // ends a run that overshot its budget.
        val outcome = withTimeoutOrNull(budget + policy.hosts.workerTimeoutGraceMs) {
            runner.run(HostSlot.AUTO_WORKER, HostKind.WORKER_PLAIN, budget, AUTO_ONLY)
        }
        // null = the whole run exceeded the budget plus the grace; report it as an exhausted
        // budget rather than success.
        return outcome ?: RunOutcome(RunOutcome.Kind.BUDGET_EXHAUSTED, false, null)
    }

    private companion object {
        /**
         * Only AUTO jobs may run in this slot.
         */
        val AUTO_ONLY = setOf(JobClass.AUTO)
    }
}
