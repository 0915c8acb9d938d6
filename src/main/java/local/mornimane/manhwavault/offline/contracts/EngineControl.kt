/*
 * Declares the control surface of the download engine. A caller first obtains a lease via
 * acquireLease, passes it to the suspending runUntilIdle, and can call requestStop meanwhile with
 * a reason.
 */
package local.mornimane.manhwavault.offline.contracts

import kotlinx.coroutines.flow.StateFlow

interface EngineControl {
    fun acquireLease(kind: HostKind, budgetMs: Long?): EngineLease
    suspend fun runUntilIdle(lease: EngineLease): RunOutcome
    fun requestStop(reason: String)
    fun hasRunnableWork(classes: Set<JobClass>): Boolean
    fun earliestRetryAtMs(): Long?
    fun estimatedRemainingBytes(): Long
    fun heartbeatAtMs(): Long
    val progressJson: StateFlow<String>
}
