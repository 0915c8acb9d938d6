package local.mornimane.manhwavault.offline.router

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.SourceChoice

/**
 * Сессии чтения. open регистрирует сессию и выбирает источник;
 * cancelOpen закрывает ещё открывающуюся сессию.
 */
class ReaderSessions(
    private val routing: ReaderRouting,
    private val cache: ReaderCache,
    private val clock: Clock,
    private val scope: CoroutineScope,
    private val emit: (ReaderEvent) -> Unit,
    private val logger: RouterLogger = RouterLogger.NONE,
) {

    private val sessions = ConcurrentHashMap<String, Session>()
    private val opening = ConcurrentHashMap<String, Session>()

    private val policy: OfflinePolicy
        get() = routing.policy

    suspend fun open(requestId: String, params: ReaderOpenParams): ReaderSessionView {
        val session = Session(UUID.randomUUID().toString(), params)
        // Registered before selection starts, so cancelOpen can close the session while it is
        // still opening.
        opening[requestId] = session
        return try {
            session.scope.async { selectRelease(session) }.await()
        } catch (t: Throwable) {
            // Any failure, including cancellation, closes the session before it is rethrown.
            closeSession(session)
            throw t
        } finally {
            // Removed on every outcome, so cancelOpen after open returns finds nothing and does
            // nothing.
            opening.remove(requestId)
        }
    }

    fun cancelOpen(requestId: String) {
        opening.remove(requestId)?.let { closeSession(it) }
    }

    /** Таймированный resolve: время отсчитывается от последнего вызова колбэка routing.resolve. */
    private suspend fun timedResolve(
        session: Session,
        choice: SourceChoice,
        hedgeCandidates: List<String>,
    ): TimedResolve {
        // Each callback resets this, so the duration runs from the last callback, or from before
        // resolve if none fires.
        var start = clock.elapsedMs()
        val result = with(session.params) {
            routing.resolve(owner, seriesId, chapterId, choice, hedgeCandidates) {
                start = clock.elapsedMs()
            }
        }
        return TimedResolve(result, clock.elapsedMs() - start)
    }

    companion object {
        private const val SLOW_CHECK_MS = 1000L
    }
}
