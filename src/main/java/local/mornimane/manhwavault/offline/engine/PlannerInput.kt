package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageRouter
import local.mornimane.manhwavault.offline.contracts.SourceMode
import local.mornimane.manhwavault.offline.contracts.TransferConditions

/** Planning input. */
class PlannerInput(
    val nowMs: Long,
    val policy: OfflinePolicy,
    val state: EngineState,
    val flight: InFlight,
    val conditions: TransferConditions,
    val allowedClasses: Set<JobClass>,
    val sourceMode: SourceMode,
    val authUsable: (sourceKey: String) -> Boolean,
    val router: PageRouter,
    val families: SourceFamilies,
    val stats: AttemptStats,
    val disk: DiskGuard,
    val ewmaPageBytes: Long,
    val reResolveDue: Set<String>,
    val manifestRetryAt: Map<SeriesKey, Long>,
    val hedgeTick: Boolean,
    val subscriptionChecks: Boolean,
    /** The router call key of an attempt ([EngineCore.attemptKey]). */
    val attemptKey: (attemptId: String) -> String,
)
