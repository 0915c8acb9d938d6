package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.EngineLease
import local.mornimane.manhwavault.offline.contracts.EngineSeriesState
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Calls the optional [EngineHostExtensions] of the engine, or of a supplied
 * adapter. Missing or failing extensions fall back to safe defaults instead of
 * throwing.
 */
class EngineExtras(
    private val engine: EngineControl,
    private val policy: OfflinePolicy,
    /**
     * Used when [engine] does not implement [EngineHostExtensions]; when it
     * does, the engine wins and this adapter is ignored.
     */
    private val adapter: EngineHostExtensions? = null,
) {
    /**
     * Re-evaluated on every access. The engine's own implementation takes priority over the
     * adapter.
     */
    private val extensions: EngineHostExtensions?
        get() = engine as? EngineHostExtensions ?: adapter

    /** Network for user jobs from the extensions, falling back to the policy's manual job network. */
    fun userJobsNetwork(): JobNetwork {
        val delegated = safely { extensions?.userJobsNetwork() }
        // Absent extensions and a failing call both yield null, and both fall back to the policy.
        return delegated ?: policy.manualJobNetwork()
    }

    /**
     * When the answer is unknown, auto subscriptions are assumed to exist.
     */
    fun hasAutoSubscriptions(): Boolean = safely { extensions?.hasAutoSubscriptions() } ?: true

    /**
     * True only when an extension exists and returned normally. Its Unit result is non-null, while
     * absence or an exception gives null.
     */
    fun pauseFromNotification(): Boolean = safely { extensions?.pauseFromNotification() } != null

    fun cancelFromNotification(): Boolean = safely { extensions?.cancelFromNotification() } != null

    /**
     * Records the user's stop through the extensions, if any, and always asks
     * the engine to stop.
     */
    fun markStoppedByUser(atMs: Long) {
        // The engine is asked to stop regardless of whether the consumer
        // implements the optional extensions.
        safely { extensions?.markStoppedByUser(atMs) }
        // Wrapped separately, so a throwing extension cannot skip the stop request.
        safely { engine.requestStop(EngineSeriesState.STOPPED_BY_USER.wire) }
    }

    fun clearStoppedByUser() {
        safely { extensions?.clearStoppedByUser() }
    }

    /**
     * The host's lease acquisition. When [classes] is given, the lease is first
     * requested from the extensions; otherwise, or when they return none,
     * [EngineControl.acquireLease] is used.
     */
    fun acquireLease(kind: HostKind, budgetMs: Long?, classes: Set<JobClass>?): EngineLease {
        // Without classes, the extensions are never consulted.
        if (classes != null) {
            val delegated = safely { extensions?.acquireLease(kind, budgetMs, classes) }
            if (delegated != null) return delegated
        }
        // Not wrapped in safely, so failures of the engine's own lease propagate to the caller.
        return engine.acquireLease(kind, budgetMs)
    }

    /**
     * Only RuntimeException is caught. Errors still propagate.
     */
    private inline fun <T> safely(block: () -> T?): T? = try {
        block()
    } catch (exception: RuntimeException) {
        // Missing or failing consumer extensions must not block the engine.
        HostLog.w("Engine host extension failed", exception)
        null
    }
}
