package local.mornimane.manhwavault.offline.router

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter

public class ReaderSessions(
    internal val routing: ReaderRouting,
    internal val clock: Clock,
    internal val emit: (ReaderEvent) -> Unit,
    private val logger: RouterLogger,
) {
    // ─── Release obtain + switch ────────────────────────────────────────────

    /**
     * Switches [session] to [target] (or the best alternative). [Session.switchMutex] serializes
     * switches; the release is resolved outside the session mutex, and the session state is
     * re-checked under it before any change. `switching` is reset when the switch ends.
     */
    private suspend fun switchTo(
        session: Session,
        target: ReleaseRef?,
        reason: String,
        auto: Boolean,
    ): ReaderSessionView {
        session.switchMutex.withLock {
            // Marked under the session mutex before resolving, so readers of the session see a
            // switch in progress.
            val previous = session.mutex.withLock {
                session.switching = true
                session.current
            }
            try {
                // Resolve outside the session mutex; concurrent switches are serialized by switchMutex.
                val resolved = obtainRelease(session, target, previous)
                var earlyView: ReaderSessionView? = null
                session.mutex.withLock {
                    if (session.closed) {
                        throw CancellationException("reader session closed")
                    }
                    // `current` may have changed while resolving; if it already runs this release, keep it.
                    val now = session.current
                    if (now != null && now.id == resolved.release.chapterId) {
                        earlyView = viewLocked(session)
                        return@withLock
                    }
                    // Stop the old run's jobs; an automatic switch also excludes it from later picks.
                    if (now != null) {
                        cancelJobsLocked(now)
                        if (auto) session.autoExcluded += now.id
                    }
                    session.current = startRunLocked(session, resolved, null)
                    session.overrides.clear()
                    session.failedSlots.clear()
                    session.overrideTried.clear()
                    session.slowSinceMs = null
                    // Reset under the same lock as the new run, so the emitted view is not in
                    // switching state.
                    session.switching = false
                    applyWindowLocked(session)
                    val view = viewLocked(session)
                    logger.info("reader switched ($reason): ${now?.resolved?.release?.source} -> ${resolved.release.source}")
                    emit(ReaderEvent.ReleaseSwitched(session.id, view, reason))
                    earlyView = view
                }
                // Both branches above assign the view.
                return earlyView!!
            } finally {
                // Runs on every exit, including failed resolution, the closed-session throw and
                // the early return, so `switching` never stays set.
                session.mutex.withLock { session.switching = false }
            }
        }
    }

    /** Resolve a target release (explicit or best-alternative), within the reader's knobs. */
    private suspend fun obtainRelease(
        session: Session,
        target: ReleaseRef?,
        current: ReleaseRun?,
    ): ResolvedChapter {
        // With neither a target nor a current run, ref stays null and a fresh selection is made.
        val ref = target ?: run {
            if (current == null) null else session.mutex.withLock { bestAlternativeLocked(session, current, false) }
        }
        if (ref == null) {
            // Fresh selection for the chapter, excluding the current release.
            val p = session.params
            val exclude = p.excludeReleases + setOfNotNull(current?.id)
            val sel = routing.readerSelection(p.owner, p.seriesId, p.chapterId, exclude, emptyList(), routing.sourceMode())
            // Merges the exclusions into the choice so resolving cannot land back on the current
            // release, whatever the selection's own choice holds.
            val choice = sel.choice.copy(excludeReleases = sel.choice.excludeReleases + exclude)
            val resolved = when (val result = routing.resolve(p.owner, p.seriesId, p.chapterId, choice, sel.ranked.map { it.source })) {
                is ApiResult.Ok -> result.value
                is ApiResult.Failed -> throw RouterFailure(result.errorClass, result.message)
            }
            // Stored under its chapter id so a later obtain for that release hits the cache.
            session.mutex.withLock { session.resolved[resolved.release.chapterId] = resolved }
            return resolved
        }
        // A cached resolution is reused if it is usable or not yet expired, so an unexpired one is
        // kept even when not usable.
        val cached = session.mutex.withLock { session.resolved[ref.chapterId]?.takeIf { usable(session, it) || !isExpired(it) } }
        if (cached != null) return cached
        return when (val result = resolveRelease(session, ref, current)) {
            is ApiResult.Ok -> result.value
            is ApiResult.Failed -> throw RouterFailure(result.errorClass, result.message)
        }
    }

    /**
     * A null expiry never counts as expired. Example: expiresAtMs 100000 with
     * reResolveBeforeExpiryMs 5000 counts as expired from 95000 on.
     */
    private fun isExpired(resolved: ResolvedChapter): Boolean =
        resolved.expiresAtMs?.let { clock.nowMs() >= it - policy.engine.reResolveBeforeExpiryMs } ?: false

}
