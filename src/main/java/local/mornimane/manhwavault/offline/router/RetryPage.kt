package local.mornimane.manhwavault.offline.router

import kotlinx.coroutines.sync.withLock

internal suspend fun retryPage(
    session: ReaderSessions.Session,
    index: Int,
    sessions: ReaderSessions
) {
  session.mutex.withLock {
    val run = session.current ?: return
    // Out-of-range indexes are ignored.
    if (index < 0 || index >= run.pageCount) return
    // Clearing failure and override state lets the page start over.
    session.failedSlots.remove(index)
    session.overrideTried.remove(index)
    session.overrides.remove(index)
    // An already stored page is re-announced instead of fetched again.
    val stored = run.stored[index]
    if (stored != null) {
      sessions.emit(
          ReaderEvent.PageReady(session.id, index, stored.uri, stored.width, stored.height))
    } else {
      sessions.launchFetch(session, run, index, priority = 0L)
    }
  }
}
