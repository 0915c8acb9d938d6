package local.mornimane.manhwavault.offline.router

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.sync.withLock

/**
 * Set the visible page range under the session lock: the range is stored normalized
 * (smaller edge first, never below 0) and the window is then reapplied.
 */
internal suspend fun ReaderSessions.setWindowLocked(
    session: ReaderSessions.Session,
    firstVisible: Int,
    lastVisible: Int,
) {
    // Storing the edges and reapplying the window under one lock means no one sees a window that
    // disagrees with the range.
    session.mutex.withLock {
        session.firstVisible = max(0, min(firstVisible, lastVisible))
        // Example: (5, 2) gives 2..5; (-3, -1) gives 0..0.
        session.lastVisible = max(session.firstVisible, max(firstVisible, lastVisible))
        applyWindowLocked(session)
    }
}
