package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.SourceChoice

/** Start the hedge: launch the timed resolve for its chosen source, excluding nothing. */
internal suspend fun ReaderSessions.startHedge(
    session: ReaderSessions.Session,
    hedgeChoice: SourceChoice,
): ReaderSessions.TimedResolve {
    // The empty list means this resolve excludes no source, so the hedge may land on any source.
    return timedResolve(session, hedgeChoice, emptyList())
}
