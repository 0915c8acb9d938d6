package local.mornimane.manhwavault.offline.router

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.withLock
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SourceChoice

class ReaderSessions(
    private val routing: ReaderRouting,
    private val scope: CoroutineScope,
) {
    private val sessions = ConcurrentHashMap<String, Session>()

    companion object

    /**
     * Resolves [target]'s concrete release. [current] is the release the reader is on, or null.
     * Concurrent calls for the same chapter share one in-flight resolve via the session's
     * [Session.resolving] map; only the caller that started the resolve removes it again.
     */
    private suspend fun resolveRelease(
        session: Session,
        target: ReleaseRef,
        current: ReleaseRun?,
    ): ApiResult<ResolvedChapter> {
        var created: Deferred<ApiResult<ResolvedChapter>>? = null
        val deferred =
            session.mutex.withLock {
                // The resolve starts lazily and only after the lock is released, so it is already
                // stored in the map and in created before it runs.
                session.resolving[target.chapterId] ?: session.scope.async(start = CoroutineStart.LAZY) {
                    callResolveRelease(session, target, current)
                }.also {
                    session.resolving[target.chapterId] = it
                    created = it
                }
            }
        created?.start()
        // Joining callers only await; cleanup is left to the caller that created the resolve.
        if (created == null) {
            return deferred.await()
        }
        return try {
            deferred.await()
        } finally {
            // Runs on failure and on cancellation too, so a finished or failed resolve is not
            // handed to later callers. The identity check leaves a different deferred stored under
            // the same chapter in place.
            session.mutex.withLock {
                if (session.resolving[target.chapterId] === deferred) {
                    session.resolving.remove(target.chapterId)
                }
            }
        }
    }

    private suspend fun callResolveRelease(
        session: Session,
        target: ReleaseRef,
        current: ReleaseRun?,
    ): ApiResult<ResolvedChapter> {
        val params = session.params
        val choice =
            if (routing.steering()) {
                // Steering pins the target chapter; otherwise the current release's source is
                // excluded so a different source is chosen.
                SourceChoice(target.chapterId, null, true, params.excludeReleases, emptySet(), false)
            } else {
                SourceChoice(
                    null,
                    null,
                    false,
                    params.excludeReleases,
                    setOfNotNull(current?.resolved?.release?.source),
                    false,
                )
            }
        val result =
            routing.resolve(
                params.owner,
                params.seriesId,
                params.chapterId,
                choice,
                emptyList(),
            )
        // Only successful results are cached, keyed by the resolved release's chapter.
        if (result is ApiResult.Ok) {
            session.mutex.withLock { session.resolved[result.value.release.chapterId] = result.value }
        }
        return result
    }
}
