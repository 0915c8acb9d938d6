package local.mornimane.manhwavault.offline.router

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/** Waits out the loser's grace period, then cancels its jobs unless it became the current run. */
internal suspend fun establishLoserCleanup(
    session: ReaderSessions.Session,
    sessions: ReaderSessions,
    loser: ReaderSessions.ReleaseRun
) {
  // Grace counts from session open, not from now; clamped at zero once it has passed.
  val grace =
      maxOf(
          0L,
          session.openedAtMs +
              sessions.policy.hedge.readerLoserGraceMs -
              sessions.clock.elapsedMs())
  delay(grace)
  // Membership in current is checked under the lock, after the delay.
  session.mutex.withLock {
    if (session.current != loser) sessions.cancelJobsLocked(loser)
  }
}
