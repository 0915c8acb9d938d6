/*
 * Closed set of actions a planner can produce; because the interface is sealed, a when over it can
 * cover every case without an else branch.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.SourceChoice

sealed interface PlannerAction {
    /**
     * Carries no fields, so one shared instance stands for every storage pause.
     */
    data object PauseStorage : PlannerAction
    data class CheckSubscription(val series: SeriesKey) : PlannerAction
    /**
     * Besides chapter and purpose, carries hedge candidates as plain strings and one deficit per
     * series.
     */
    data class Resolve(val chapter: ChapterKey, val choice: SourceChoice, val hedgeCandidates: List<String>,
                       val purpose: ResolvePurpose, val deficits: Map<SeriesKey, Double>) : PlannerAction
    data class FetchManifest(val series: SeriesKey) : PlannerAction
    data class FetchCover(val series: SeriesKey) : PlannerAction
    data class Commit(val attemptId: String) : PlannerAction
    data class DispatchPages(val attemptId: String, val indexes: List<Int>) : PlannerAction
}
