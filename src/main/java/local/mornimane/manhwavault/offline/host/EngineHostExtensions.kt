package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.EngineLease
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork

/**
 * Optional host-specific extensions an engine may implement on top of
 * [EngineControl]. They are not part of that contract and are reached by a
 * cast of the engine, or through an adapter.
 *
 * Only class-aware leasing has a default, so an engine that does not support
 * it needs no stub.
 */
interface EngineHostExtensions {
    /**
     * The result replaces the policy's manual job network for user jobs.
     */
    fun userJobsNetwork(): JobNetwork

    /**
     * Callers treat an unavailable answer as true.
     */
    fun hasAutoSubscriptions(): Boolean

    /**
     * A normal return means the action was handled; a throw means it was not.
     */
    fun pauseFromNotification()

    fun cancelFromNotification()

    fun markStoppedByUser(atMs: Long)

    fun clearStoppedByUser()

    /**
     * Class-aware lease acquisition. Returns null by default, in which case
     * the caller falls back to [EngineControl.acquireLease].
     */
    fun acquireLease(
        kind: HostKind,
        budgetMs: Long?,
        classes: Set<JobClass>,
    ): EngineLease? = null
}
