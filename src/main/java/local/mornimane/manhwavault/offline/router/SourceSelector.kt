/*
 * Builds a snapshot of one series' selection inputs from the caller's context plus health, backlog
 * and policy state, then hands it to SourceScoring to pick a source. The context overload forwards
 * to the explicit-parameter overload, which gathers source and family stats. The choose method
 * records the context in profiles before scoring and returns only the choice, while select scores
 * a prebuilt snapshot and returns the full SourceSelection. The steering flag is read from the
 * features supplier each time a snapshot is built, so a snapshot keeps the value that held then.
 */
package local.mornimane.manhwavault.offline.router

import kotlin.math.max
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.SeriesSourceContext
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import local.mornimane.manhwavault.offline.contracts.SourceMode

/** Thin steering facade. Runtime pieces gather state; [SourceScoring] computes decisions. */
class SourceSelector(
    private val policy: OfflinePolicy,
    private val families: HostFamilies,
    private val health: HealthStore,
    private val backlog: BacklogTracker,
    private val profiles: SeriesProfiles,
    private val features: () -> Set<String>,
) {
    fun steering(): Boolean = features().contains("steering-v1")

    fun input(context: SeriesSourceContext): SourceSelectionInput =
        input(
            lane = context.lane,
            mode = context.mode,
            estPages = context.estPages,
            knownReleases = context.knownReleases,
            serverOrder = context.serverOrder,
            primarySource = context.primarySource,
            excludedReleases = context.excludedReleases,
            excludedSources = context.excludedSources,
        )

    fun input(
        lane: Lane,
        mode: SourceMode,
        estPages: Int,
        knownReleases: List<ReleaseRef>,
        serverOrder: List<String>,
        primarySource: String?,
        excludedReleases: Set<Long>,
        excludedSources: Set<String>,
    ): SourceSelectionInput {
        val sourceFamilies = health.sourceFamilies()
        // Keys are serverOrder entries followed by the sources of known releases, with duplicates
        // dropped and first occurrences kept; for example ["a","b"] plus ["b","c"] gives
        // ["a","b","c"].
        val sourceKeys = (serverOrder + knownReleases.map(ReleaseRef::source)).distinct()
        // Several sources can share one family, so the linked set keeps each family once in
        // first-seen order and its stats are fetched once.
        val familyKeys = sourceKeys.mapTo(linkedSetOf()) { HostFamilies.familyForSource(it, sourceFamilies) }
        // An estPages of zero or below falls back to the policy's default estimate.
        return SourceSelectionInput(
            lane = lane,
            mode = mode,
            estPages = estPages.takeIf { it > 0 } ?: policy.selection.defaultEstPages,
            knownReleases = knownReleases,
            serverOrder = serverOrder,
            primarySource = primarySource,
            excludedReleases = excludedReleases,
            excludedSources = excludedSources,
            steering = steering(),
            sourceFamilies = sourceFamilies,
            families = familyKeys.associateWith { family ->
                health.familyStats(family, backlog.downloadPages(family))
            },
            sources = sourceKeys.associateWith(health::sourceStats),
        )
    }

    fun choose(context: SeriesSourceContext): SourceChoice {
        profiles.rememberContext(context)
        return SourceScoring.choose(input(context), families, policy).choice
    }

    fun select(input: SourceSelectionInput): SourceSelection = SourceScoring.choose(input, families, policy)

    fun familyStats(family: String): FamilyStats = health.familyStats(family, backlog.downloadPages(family))

    /** Seconds of backlog queued ahead of work entering this family. */
    fun backlogSeconds(family: String): Double {
        val stats = familyStats(family)
        // The max(1, cap) guard stops a zero cap from dividing by zero; for example, 30 backlog
        // pages at 2 seconds each with cap 3 gives 20 seconds.
        return stats.backlogPages * SourceScoring.pageSeconds(stats, policy) / max(1, stats.cap)
    }
}
