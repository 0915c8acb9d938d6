package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter

/**
 * Loest ein Kapitel ueber den Router auf, mit der Lane des Tickets sowie Quellwahl und
 * Hedge-Kandidaten aus der [PlannerAction.Resolve].
 */
internal suspend fun resolveChapterFor(
    conductor: Conductor,
    key: ChapterKey,
    ticket: ResolveTicket,
    action: PlannerAction,
): ApiResult<ResolvedChapter> = conductor.core.router.resolveChapter(
    key.owner,
    key.seriesId,
    key.chapterId,
    ticket.lane,
    (action as PlannerAction.Resolve).choice,
    (action as PlannerAction.Resolve).hedgeCandidates,
)
