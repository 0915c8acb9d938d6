package local.mornimane.manhwavault.offline.router

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter

class ReaderSessions(
    val emit: (ReaderEvent) -> Unit,
    private val logger: RouterLogger,
) {
    internal class StoredPage(val file: File, val width: Int, val height: Int) {
        val uri: String get() = "file://${file.absolutePath}"
    }

    private suspend fun recover(session: Session, index: Int, failed: PageOutcome.Failed) {
        val run = session.mutex.withLock { session.current } ?: return
        // A same-count alternative (resolving the best alternative first when it is not known yet)
        // gets exactly one override per slot.
        val triedOverride = session.mutex.withLock { session.overrideTried.contains(index) }
        if (!triedOverride) {
            var overrideRelease: ResolvedChapter? =
                session.mutex.withLock { sameCountAlternativeLocked(session, run) }
            if (overrideRelease == null) {
                val fallback = session.mutex.withLock { bestAlternativeLocked(session, run, false) }
                // Resolves only an unresolved fallback, then asks again for a same-count
                // alternative.
                if (fallback != null && session.mutex.withLock { session.resolved[fallback.chapterId] == null }) {
                    resolveRelease(session, fallback, run)
                    overrideRelease = session.mutex.withLock { sameCountAlternativeLocked(session, run) }
                }
            }
            if (overrideRelease != null) {
                val release = overrideRelease
                session.mutex.withLock {
                    // The lock was released while resolving, so re-check here: if the run was
                    // replaced, the session closed or a switch started, drop this stale failure
                    // without marking the slot.
                    if (session.current !== run || session.closed || session.switching) return
                    // Marked only once an override is actually started, so each slot gets at most
                    // one override attempt.
                    session.overrideTried.add(index)
                    emit(ReaderEvent.PageFailed(session.id, index, failed.errorClass, true))
                    val overrideRun = startRunLocked(session, release, null)
                    val stored = overrideRun.stored[index]
                    session.overrides[index] = Pair(overrideRun, stored)
                    // An already stored page is served at once; otherwise it is fetched at top
                    // priority.
                    if (stored != null) {
                        session.failedSlots.remove(index)
                        emit(ReaderEvent.PageReady(session.id, index, stored.uri, stored.width, stored.height, overrideRun.resolved.release))
                    } else {
                        session.failedSlots.remove(index)
                        launchFetch(session, overrideRun, index, priority = 0)
                    }
                }
                return
            }
        }
        // Otherwise the failure action is decided under the lock, giving up if the run was
        // replaced, the session closed or a switch is in progress.
        val (action, fallback) = session.mutex.withLock {
            if (session.current !== run || session.closed || session.switching) return
            val suggestion = bestAlternativeLocked(session, run, false)
            Pair(ReaderRules.failureAction(session.firstVisible, false, true, suggestion != null, policy), suggestion)
        }
        applyAction(session, run, index, failed.errorClass, action, fallback, "failure")
    }

    // Carries out the chosen failure action: an automatic switch, a degraded-release suggestion,
    // or a plain non-retryable page failure.
    private suspend fun applyAction(
        session: Session, current: ReleaseRun, index: Int?, errorClass: ErrorClass?,
        action: ReaderFailureAction, fallback: ReleaseRef?, reason: String,
    ) {
        when (action) {
            ReaderFailureAction.SWITCH -> {
                // Index and error class are null for failures not tied to a page, and then no page
                // event is sent.
                if (index != null && errorClass != null) {
                    session.mutex.withLock {
                        emit(ReaderEvent.PageFailed(session.id, index, errorClass, true))
                    }
                }
                try {
                    switchTo(session, fallback, reason, auto = true)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.warn("reader auto switch failed", e)
                    session.mutex.withLock {
                        // If the switch already replaced the run before failing, no page failure
                        // is reported for the old run.
                        if (session.current !== current) return
                        if (index != null && errorClass != null) {
                            emit(ReaderEvent.PageFailed(session.id, index, errorClass, false))
                        }
                    }
                }
            }
            ReaderFailureAction.DEGRADED -> {
                session.mutex.withLock {
                    if (index != null && errorClass != null) {
                        emit(ReaderEvent.PageFailed(session.id, index, errorClass, false))
                    }
                    // Set add returns false for a chapter already suggested, so each fallback is
                    // announced at most once per session.
                    if (fallback != null && session.degradedSuggested.add(fallback.chapterId)) {
                        emit(ReaderEvent.ReleaseDegraded(session.id, fallback, reason))
                    }
                }
            }
            // OVERRIDE gets no special handling here and is reported like FAIL.
            ReaderFailureAction.FAIL, ReaderFailureAction.OVERRIDE -> {
                session.mutex.withLock {
                    if (index != null && errorClass != null) {
                        emit(ReaderEvent.PageFailed(session.id, index, errorClass, false))
                    }
                }
            }
        }
    }
}
