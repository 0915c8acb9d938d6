package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter

/**
 * Resolves a chapter through the router, with the ticket's lane and the source choice and
 * hedge candidates from the [PlannerAction.Resolve].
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
    action.hedgeCandidates,
)
