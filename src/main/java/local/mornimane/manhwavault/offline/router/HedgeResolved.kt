package local.mornimane.manhwavault.offline.router

import kotlin.jvm.internal.Ref

import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ErrorClass

/** Starts the hedge run unless the hedge resolved the same release as the primary run. */
internal suspend fun hedgeResolved(
    resolve: ReaderSessions.TimedResolve,
    primaryRun: Ref.ObjectRef<ReaderSessions.ReleaseRun?>,
    hedgeRun: Ref.ObjectRef<ReaderSessions.ReleaseRun?>,
    sessions: ReaderSessions,
    session: ReaderSessions.Session,
    hedgeFailure: Ref.ObjectRef<ApiResult.Failed?>
) {
  when (val resolved = resolve.result) {
    is ApiResult.Ok -> {
      val primary = primaryRun.element
      // If the primary has not resolved yet, primaryRun is null and the hedge always starts.
      if (primary != null && resolved.value.release.chapterId == primary.id) {
        // A duplicate is reported as a permanent failure instead of starting a second run of the
        // same release.
        hedgeFailure.element =
            ApiResult.Failed(
                ErrorClass.RELEASE_PERMANENT,
                null,
                "same-release",
                null,
                "the hedge resolved the same release")
      } else {
        // Uses the same 0..2 page range as the primary run.
        hedgeRun.element = sessions.startRun(session, resolved.value, 0..2)
      }
    }
    is ApiResult.Failed -> hedgeFailure.element = resolved
  }
}
