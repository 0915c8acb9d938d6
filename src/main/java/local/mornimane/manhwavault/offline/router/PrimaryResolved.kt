package local.mornimane.manhwavault.offline.router

import kotlin.jvm.internal.Ref

import local.mornimane.manhwavault.offline.contracts.ApiResult

internal suspend fun primaryResolved(
    resolve: ReaderSessions.TimedResolve,
    primaryRun: Ref.ObjectRef<ReaderSessions.ReleaseRun?>,
    sessions: ReaderSessions,
    session: ReaderSessions.Session,
    primaryResolveMs: Ref.LongRef,
    primaryResolvedAt: Ref.LongRef,
    primaryFailure: Ref.ObjectRef<ApiResult.Failed?>
) {
  when (val resolved = resolve.result) {
    is ApiResult.Ok -> {
      // Starts the run with the 0..2 page range, the first three pages.
      primaryRun.element = sessions.startRun(session, resolved.value, 0..2)
      primaryResolveMs.element = resolve.durationMs
      // Stamped after startRun returns, so it marks when the run began rather than when resolving
      // finished.
      primaryResolvedAt.element = sessions.clock.elapsedMs()
    }
    is ApiResult.Failed -> primaryFailure.element = resolved
  }
}
