package local.mornimane.manhwavault.offline.engine

import java.io.File

import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import local.mornimane.manhwavault.offline.contracts.OfflineLayout

/**
 * Cancellation, pause and owner-switch operations of the offline engine. A series directory is deleted
 * only after its tombstone has been written and the series lock was taken or its bounded wait ran out.
 */
internal class CancelAndDelete(private val core: EngineCore, private val journal: CommitJournal) {
    private val state: EngineState get() = core.state

    /**
     * Stop all live install attempts of these chapters: each attempt is stamped with [to], its calls are
     * cancelled and its staging is deleted.
     */
    suspend fun stopChapterAttempts(keys: Collection<ChapterKey>, to: AttemptState) {
        val atts = keys.flatMap { state.liveAttempts(it) }
        // Nothing is written or cancelled when none of the keys has a live attempt.
        if (atts.isEmpty()) return
        // Attempt statuses are stored before their calls are cancelled and their staging is
        // deleted.
        core.writer.write { w -> atts.forEach { w.attempt(it.copy(state = to)) } }
        atts.forEach {
            core.cancelAttemptCalls(it.attemptId)
            core.syncQueued(it.attemptId)
            core.stats.forget(it.attemptId)
            core.reResolveDue.remove(it.attemptId)
        }
        journal.deleteStaging(atts)
    }

    /** Stop all of a series' chapter work and move its unfinished chapters to [chapterState]. */
    suspend fun dropSeriesWork(key: SeriesKey, chapterState: ChapterState, deleteChapterRows: Boolean) {
        val atts = state.liveAttempts(key)
        val now = core.clock.nowMs()
        core.writer.write { w ->
            atts.forEach { w.attempt(it.copy(state = AttemptState.CANCELLED)) }
            if (deleteChapterRows) w.deleteChapters(key)
            else state.chapters(key).forEach { c ->
                if (c.state.unfinished) w.chapter(c.copy(
                    state = chapterState,
                    lastError = null,
                    updatedAt = now,
                ))
            }
        }
        atts.forEach {
            core.cancelAttemptCalls(it.attemptId)
            core.syncQueued(it.attemptId)
            core.stats.forget(it.attemptId)
            core.reResolveDue.remove(it.attemptId)
        }
        // Pending resolves for any chapter of this series are discarded, not only those tied to
        // the stopped attempts.
        core.flight.resolves.keys.filter { it.series == key }.forEach { core.flight.resolves.remove(it) }
        journal.deleteStaging(atts)
    }

    /** Whole-series irreversible cancel. */
    suspend fun cancelSeries(owner: String, seriesId: Long, generation: Long, deleteFiles: Boolean) {
        val key = SeriesKey(owner, seriesId)
        val job = state.job(key)
        // The tombstone never moves backwards. With a stored tombstone of 7 and a requested
        // generation of 5, generation 7 is written again, so everything at or below 7 stays
        // cancelled.
        val gen = maxOf(generation, state.tombstones[key] ?: Long.MIN_VALUE)
        val now = core.clock.nowMs()
        // The series is recorded as deleted before the tombstone write, and only when there is a
        // job row at or below the tombstone.
        if (deleteFiles && job != null && job.generation <= gen) core.deletedSeries.add(key)
        core.writer.write { w ->
            // 1. tombstone + CANCELLED job in one transaction
            w.tombstone(TombstoneRow(owner, seriesId, gen))
            // A job whose generation is above the tombstone belongs to newer work. It keeps its
            // state here, and its chapter work and files are left in place below.
            if (job != null && job.generation <= gen)
                w.job(job.copy(state = JobState.CANCELLED, updatedAt = now))
        }
        core.checkpoints.at("cancel.after-tombstone")
        // 2. stop the series' chapter work under the tombstone
        if (job != null && job.generation <= gen) dropSeriesWork(key, ChapterState.CANCELLED, deleteChapterRows = false)
        core.flight.manifests.remove(key)
        core.flight.covers.remove(key)
        // Without a job row, the directory comes from the owner's subscriptions. If that resolves
        // to null, no files are touched, but the outbox rows are still dropped.
        val dir = job?.let { core.seriesDir(it) } ?: subscribedSeriesDir(owner, seriesId)
        // 3. wait a bounded time for the series lock, then delete the whole directory or only its staging,
        // unless a newer job still works in it
        val mx = core.seriesLock(key)
        // A timeout makes withTimeoutOrNull return null, so locked becomes false. The deletion
        // still runs without the lock, and unlock is called only when the lock was actually taken.
        val locked = withTimeoutOrNull(core.policy.engine.cancelRenameWaitMs) { mx.lock(); true } == true
        try { if (dir != null && (job == null || job.generation <= gen)) withContext(core.dispatchers.io) {
            if (deleteFiles) core.files.deleteRecursively(dir) else core.files.deleteRecursively(File(dir, ".staging"))
        } } finally { if (locked) mx.unlock() }
        // 4. drop this series' unacked outbox rows at/below the tombstone
        core.store.read { it.unackedCommits() }.filter { it.owner == owner && it.seriesId == seriesId && it.generation <= gen }
            .takeIf { it.isNotEmpty() }?.let { rows -> core.writer.write { w -> rows.forEach { w.deleteCommit(it.seq) } } }
        core.log.info("series $seriesId cancelled (gen <= $gen, deleteFiles=$deleteFiles)")
    }

    /** Series directory resolved through the owner's subscription rows, for series without a job row. */
    private fun subscribedSeriesDir(owner: String, seriesId: Long): File? {
        val sub = core.store.read { it.subscriptions(owner) }
            .let { subs -> subs.firstOrNull { it.seriesId == seriesId } ?: subs.firstOrNull() } ?: return null
        val root = core.ownerRoots.resolve(owner, sub.ownerRoot, sub.legacyRoot) ?: return null
        return OfflineLayout.seriesDir(root, seriesId)
    }

    /** Irreversibly cancel one chapter: stop its attempts, then mark it SKIPPED unless it already committed. */
    suspend fun cancelChapter(owner: String, seriesId: Long, chapterId: Long) {
        val key = ChapterKey(owner, seriesId, chapterId)
        val chapter = state.chapter(key) ?: return
        stopChapterAttempts(listOf(key), AttemptState.CANCELLED)
        core.flight.resolves.remove(key)
        // Re-read after stopping: a chapter that committed in the meantime must not be overwritten by SKIPPED.
        val current = state.chapter(key) ?: chapter
        if (current.state != ChapterState.COMMITTED)
            core.writer.write { w -> w.chapter(current.copy(state = ChapterState.SKIPPED, lastError = null,
                updatedAt = core.clock.nowMs())) }
    }

    /** Irreversibly cancel all of one owner's series. [deleteFiles] decides whether the series directories
     *  are deleted or only their staging. */
    suspend fun cancelOwner(owner: String, deleteFiles: Boolean) {
        // Jobs in any state are included. Unlike cancelSeries, no tombstone is written and no
        // series lock is taken.
        val jobs = state.jobs.values.filter { it.owner == owner }
        val now = core.clock.nowMs()
        jobs.forEach { dropSeriesWork(it.key, ChapterState.CANCELLED, deleteChapterRows = false)
            if (deleteFiles) core.deletedSeries.add(it.key) }
        // Job rows become CANCELLED only after each series' work has been dropped.
        core.writer.write { w -> jobs.forEach { w.job(it.copy(state = JobState.CANCELLED, updatedAt = now)) } }
        // Without deleteFiles only the staging directory is removed.
        withContext(core.dispatchers.io) { jobs.forEach { j ->
            val dir = core.seriesDir(j)
            if (deleteFiles) core.files.deleteRecursively(dir)
            else core.files.deleteRecursively(File(dir, ".staging"))
        } }
        // Unacked outbox rows of the owner are dropped only when the files go too.
        if (deleteFiles) core.store.read { it.unackedCommits() }
            .filter { it.owner == owner }
            .takeIf { it.isNotEmpty() }?.let { rows -> core.writer.write { w -> rows.forEach { w.deleteCommit(it.seq) } } }
    }

    /** Cancel all active series of the owner: unfinished chapters become SKIPPED and each series gets a
     *  CANCELLED job row plus a series-state commit. */
    suspend fun cancelQueued(owner: String) {
        state.jobs.values.filter { it.owner == owner && it.state == JobState.ACTIVE }.forEach { j ->
            dropSeriesWork(j.key, ChapterState.SKIPPED, deleteChapterRows = false)
            val now = core.clock.nowMs()
            // Chapters with ord Int.MAX_VALUE are left out of the total, but every committed
            // chapter is counted. For example, 10 chapters with one at Int.MAX_VALUE and 4
            // committed gives "4 of 9".
            val total = state.chapters(j.key).count { it.ord != Int.MAX_VALUE }
            val committed = state.chapters(j.key).count { it.state == ChapterState.COMMITTED }
            core.writer.write { w ->
                // Re-read inside the write so a job changed while its work was stopped is not overwritten
                // with a stale copy.
                val fresh = state.job(j.key) ?: j
                w.job(fresh.copy(state = JobState.CANCELLED, updatedAt = now, message = "cancelled"))
                journal.seriesStateCommit(w, fresh, "cancelled", "Cancelled - $committed of $total chapters downloaded")
            }
        }
    }

    /** Switch the active owner; null = signed out. Work of every other owner is stopped and dropped. */
    suspend fun setOwner(owner: String?) {
        val prev = state.activeOwner
        if (prev == owner) return
        // With owner null this takes every attempt. Their rows are not restamped here, only their
        // calls are cancelled.
        val droppedAtts = state.attempts.values.filter { it.owner != owner }
        droppedAtts.forEach { core.cancelAttemptCalls(it.attemptId) }
        droppedAtts.forEach { core.syncQueued(it.attemptId) }
        // Cached resolves, manifests and covers of other owners die, and their RESOLVING chapters go back
        // to PENDING.
        core.flight.resolves.keys.removeAll { it.owner != owner }
        core.flight.manifests.removeAll { it.owner != owner }
        core.flight.covers.removeAll { it.owner != owner }
        val resets = state.jobs.values.filter { it.owner != owner }
            .flatMap { j -> state.chapters(j.key) }.filter { it.state == ChapterState.RESOLVING }
        // The new subscriptions are read before the write, and the in-memory map is replaced
        // wholesale after it.
        val newSubs = if (owner != null) core.store.read { it.subscriptions(owner) } else emptyList()
        core.writer.write { w ->
            w.meta("active_owner", owner)
            resets.forEach { w.chapter(it.copy(state = ChapterState.PENDING)) }
        }
        state.subscriptions.clear()
        newSubs.forEach { state.subscriptions[SeriesKey(it.owner, it.seriesId)] = it }
        core.authBlockedState = null
        // On sign-out the previous owner's router state is cleared.
        if (owner == null && prev != null) try { core.router.clearOwner(prev) } catch (t: RuntimeException) {
            core.log.warn("router.clearOwner failed", t)
        }
        // Because of the early return for an unchanged owner, prev is non-null whenever owner is
        // null. The signed-out event therefore carries the previous owner.
        core.emit(EngineEvent.State(owner ?: prev.orEmpty(),
            if (owner != null) "owner" else "signed-out", "set-owner"))
    }

    suspend fun pause(owner: String, seriesId: Long?) {
        val now = core.clock.nowMs()
        val jobs = state.jobs.values.filter { it.owner == owner && it.state == JobState.ACTIVE &&
            (seriesId == null || it.seriesId == seriesId) }
        core.writer.write { w ->
            // pause-all of the active owner is also recorded in the meta row
            if (seriesId == null && owner == state.activeOwner) w.meta("paused_all", "user")
            // Jobs already paused by the user are not rewritten, so their updatedAt is kept.
            jobs.filter { it.pausedReason != PauseReason.USER }.forEach { job ->
                w.job(job.copy(pausedReason = PauseReason.USER, updatedAt = now))
            }
        }
        val paused = jobs.map { it.key }.toSet()
        // Only the calls are cancelled; attempt and chapter rows are left as they are.
        state.attempts.values.toList().forEach { if (SeriesKey(it.owner, it.seriesId) in paused) core.cancelAttemptCalls(it.attemptId) }
        core.emit(EngineEvent.State(owner, "paused-user", if (seriesId == null) "pause-all" else "pause-series"))
    }

    /** Resume paused series of the owner; STORAGE pauses are cleared only when the disk is above its floor. */
    suspend fun resume(owner: String, seriesId: Long?) {
        val now = core.clock.nowMs()
        val scoped = state.jobs.values.filter { it.owner == owner && (seriesId == null || it.seriesId == seriesId) }
        val manual = scoped.filter { it.pausedReason != null }
        // The check is forced so it uses current disk space, not a cached reading.
        core.disk.refresh(force = true)
        val storageClears = !core.disk.belowFloor()
        core.writer.write { w ->
            if (seriesId == null) w.meta("paused_all", null)
            manual.forEach { job ->
                if (job.pausedReason == PauseReason.STORAGE && !storageClears) return@forEach
                w.job(job.copy(pausedReason = null, updatedAt = now))
            }
        }
        core.emit(EngineEvent.State(owner, "resumed", if (seriesId == null) "resume-all" else "resume-series"))
    }

    /** Mark every running, unpaused series of the active owner as stopped by the user. */
    fun markStoppedByUser() {
        val owner = state.activeOwner ?: return
        val now = core.clock.nowMs()
        val running = state.jobs.values.filter {
            it.owner == owner && it.state == JobState.ACTIVE && it.pausedReason == null
        }
        // Nothing is written when no running series exists.
        if (running.isEmpty()) return
        core.writer.write { w ->
            running.forEach { job ->
                w.job(job.copy(pausedReason = PauseReason.STOPPED_BY_USER, updatedAt = now))
            }
        }
    }

}
