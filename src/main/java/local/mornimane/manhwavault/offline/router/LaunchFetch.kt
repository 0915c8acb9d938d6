package local.mornimane.manhwavault.offline.router

import kotlinx.coroutines.sync.withLock
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.PageJob

internal suspend fun launchFetch(
    session: ReaderSessions.Session,
    run: ReaderSessions.ReleaseRun,
    index: Int,
    priority: Long,
    sessions: ReaderSessions
) {
  val job =
      PageJob(
          session.params.owner,
          Lane.READ,
          run.resolved.pages[index],
          run.resolved.headers,
          run.dir,
          OfflineLayout.pageFileStem(index),
          run.attemptKey,
          priority,
          0L)
  // The fetch runs outside the session lock; only recording the outcome takes it, so the lock is
  // not held across the fetch.
  val outcome = sessions.routing.fetch(job)
  session.mutex.withLock { sessions.onOutcomeLocked(session, run, index, outcome) }
}
