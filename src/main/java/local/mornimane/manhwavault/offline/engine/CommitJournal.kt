package local.mornimane.manhwavault.offline.engine

import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import local.mornimane.manhwavault.offline.contracts.CommitKind
import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.OfflineLayout

/**
 * Appends commits and applies them in one write together with the state rows
 * they describe.
 *
 * It also owns the mechanics around them: promoting a finished chapter
 * (rename -> one write -> loser deletion), the lighter repair commit, app
 * acks, deletion of superseded files and commit retention.
 */
internal class CommitJournal(internal val core: EngineCore) {

    internal val files get() = core.files
    private val state get() = core.state

    /**
     * Promote an assembled staging directory to the committed, immutable release
     * directory and record it: the stored pages are checked, the staging dir is
     * renamed, one write applies every row, and the losing staging dirs are
     * removed afterwards.
     */
    suspend fun commitChapter(attemptId: String): Boolean {
        val tentativeAttempt = state.attempts[attemptId] ?: return false
        if (tentativeAttempt.role == AttemptRole.REPAIR) return commitRepair(attemptId)
        val key = SeriesKey(tentativeAttempt.owner, tentativeAttempt.seriesId)
        var siblings: List<AttemptRow> = emptyList()
        val lock = core.seriesLock(key)
        return lock.withLock {
            // Queued writes are flushed first so the rows read below under the lock include them.
            core.writer.flush()
            // Re-read under the series lock: the first read happened before the lock was taken and
            // may be stale. Only an ACTIVE attempt may commit.
            val attempt = state.attempts[attemptId]
                .takeIf { it?.state == AttemptState.ACTIVE } ?: return@withLock false
            val job = state.job(key) ?: return@withLock false
            val staging = File(attempt.stagingPath)
            val pages = state.pages(attemptId).sortedBy { it.idx }
                .filter { it.state == PageState.STORED }
            // The page check suspends on the io dispatcher, so the attempt and job are checked
            // again right after it instead of trusting the values read before it.
            val broken = withContext(core.dispatchers.io) { brokenPagesFilter(pages, this@CommitJournal, staging) }
            val checked = state.attempts[attemptId]
            val checkedJob = state.job(key)
            if (checked == null || checkedJob == null || !stillCommittable(checked, checkedJob)) return@withLock false
            // On this path `siblings` is still empty, so the step after the lock deletes no
            // staging dirs even when `true` is returned. `true` here means pages were reset for
            // refetching, not that anything was committed.
            if (broken.isNotEmpty() || pages.size != attempt.pageCount) {
                // Internally inconsistent (or short) staging is never promoted —
                // the bad pages go PENDING and the attempt refetches them.
                val redownload = broken.isNotEmpty()
                resetPages(checked, broken)
                return@withLock redownload
            }

            // --- promote: invisible staging -> the committed immutable release dir ---
            val finalDir = OfflineLayout.releaseDir(core.seriesDir(job), attempt.chapterId, attempt.release.chapterId, attemptId)
            core.checkpoints.at("commit.before-rename")
            withContext(core.dispatchers.io) {
                files.mkdirs(finalDir.parentFile!!)
                files.move(staging, finalDir)
            }
            core.checkpoints.at("commit.after-rename")

            // The move also suspends, so everything is checked a second time after it. Committing
            // on the first check alone could record a release for a job that was stopped
            // meanwhile.
            val second = state.attempts[attemptId]
            val liveJob = state.job(key)
            if (second == null || liveJob == null || !stillCommittable(second, liveJob)) {
                // A lifecycle action raced the promotion: the release dir is
                // moved back into staging, or deleted when the attempt or job is gone.
                withContext(core.dispatchers.io) {
                    // Moving back restores the attempt's `stagingPath`, so its later handling
                    // still finds the pages there.
                    commitChapterCleanup(second, liveJob, this@CommitJournal, finalDir, staging, key, job)
                }
                return@withLock false
            }
            // --- commit: derived state + losers, one write ---
            siblings = state.liveAttempts(second.chapterKey).filter { it.attemptId != attemptId }
            finishChapterCommit(second, liveJob, finalDir, siblings)
            true
        }.also { committed ->
            if (!committed) return@also
            core.checkpoints.at("commit.after-tx")
            // Losing staging dirs are deleted ONLY AFTER the commit is written.
            deleteStaging(siblings)
            core.checkpoints.at("commit.after-sibling-delete")
        }
    }

    /** True when the attempt + job still allow this commit (under the series lock). */
    private fun stillCommittable(attempt: AttemptRow, job: JobRow): Boolean {
        if (attempt.state != AttemptState.ACTIVE || job.state != JobState.ACTIVE
            || job.owner != state.activeOwner || attempt.generation != job.generation
        ) return false
        val tombstone = state.tombstones[job.key]
        // A tombstone at or above the job's generation blocks the commit. A tombstone from an
        // older generation does not.
        if (tombstone != null && tombstone >= job.generation) return false
        // A missing chapter, or one that is already finished, is never committed again.
        return state.chapter(attempt.chapterKey)?.state?.unfinished == true
    }

    /** Give up on the given pages: PENDING again (the bytes are unusable). */
    private fun resetPages(attempt: AttemptRow, pageRows: List<PageRow>) {
        core.writer.write {
            it.pages(pageRows.map { page -> page.copy(state = PageState.PENDING, fileName = null, bytes = 0, width = 0, height = 0) })
            it.attempt(attempt.copy(
                pagesDone = (state.pages(attempt.attemptId).count { page -> page.state == PageState.STORED } - pageRows.size).coerceAtLeast(0)))
        }
        core.syncQueued(attempt.attemptId)
    }

    /**
     * The transactional half of a chapter commit. PRECONDITIONS: the release dir
     * is promoted, the losing staging dirs still exist (deleted after the write).
     */
    fun finishChapterCommit(
        attempt: AttemptRow,
        job: JobRow,
        releaseDir: File,
        siblings: List<AttemptRow>,
    ) {
        val chapter = state.chapter(attempt.chapterKey) ?: return
        val now = core.clock.nowMs()
        val pages = state.pages(attempt.attemptId).sortedBy { it.idx }
        val localUris = pages.map { EngineUris.toUri(File(releaseDir, it.fileName ?: "")) }
        // Superseded URIs: the old committed list, the non-empty existing pages
        // and the repair's file URIs, minus the freshly committed URIs —
        // deleting one of those would destroy the new commit.
        val superseded = LinkedHashSet<String>()
        // A LinkedHashSet keeps the first-seen order and drops duplicates across the three
        // sources.
        chapter.committedUris?.let(superseded::addAll)
        chapter.existing?.pages?.filter { it.isNotEmpty() }?.let(superseded::addAll)
        chapter.repair?.fileUris?.let(superseded::addAll)
        // Without this, a URI reused by the new commit would be listed for deletion.
        superseded.removeAll(localUris.toSet())
        // Measured width and height win. Otherwise the attempt's planned dims are used, and an
        // index past the end of that list gives null.
        val dimensions = pages.map { page ->
            if (page.width > 0 && page.height > 0) EngineJson.obj("width" to JsonNumber.of(page.width), "height" to JsonNumber.of(page.height))
            else EngineJson.dim(attempt.dims.getOrNull(page.idx))
        }
        val payload = EngineJson.obj(
            "chapterId" to JsonNumber.of(attempt.chapterId),
            "localPages" to EngineJson.strings(localUris),
            "localBytes" to JsonNumber.of(pages.sumOf { it.bytes }),
            "pageDimensions" to JsonArray(dimensions),
            "pageCount" to JsonNumber.of(attempt.pageCount),
            "resolvedSource" to JsonString(attempt.release.source),
            "resolvedChapterId" to JsonNumber.of(attempt.release.chapterId),
            "supersededUris" to EngineJson.strings(superseded.toList()),
        )
        core.writer.write { writes ->
            writes.attempt(attempt.copy(state = AttemptState.WON, pagesDone = pages.size))
            for (sibling in siblings) writes.attempt(sibling.copy(state = AttemptState.LOST))
            writes.chapter(chapter.copy(
                state = ChapterState.COMMITTED, lastError = null, failures = 0,
                existing = null, repair = null, winnerAttemptId = attempt.attemptId, committedUris = localUris,
                updatedAt = now, resolveTries = 0))
            writes.job(job.copy(primarySource = attempt.release.source, updatedAt = now))
            // The matching source row is updated if it exists. Otherwise a new row is created, so
            // its commits count goes from 0 to 1.
            val existing = state.seriesSources[job.key].orEmpty().firstOrNull { it.source == attempt.release.source }
            writes.seriesSource((existing ?: SeriesSourceRow(job.owner, job.seriesId, attempt.release.source, Int.MAX_VALUE, now, 0, 0))
                .copy(lastSeenAt = now, commits = (existing?.commits ?: 0) + 1))
            // The seq is assigned by the write. The event is emitted only after the write has
            // committed, so the app never sees an unwritten seq.
            val commit = writes.commit { seq ->
                CommitRow(seq, job.owner, job.seriesId, job.generation, CommitKind.CHAPTER, EngineJson.stringify(payload), superseded.toList(), now, null, false, attempt.chapterId)
            }
            writes.afterCommit { core.emit(EngineEvent.Commits(job.owner, commit.seq)) }
        }
        core.syncQueued(attempt.attemptId)
        // Losers lose their calls now; deleting their staging dirs happens in
        // the caller after the write.
        for (sibling in siblings) {
            // Losers are cancelled only after the write marks them LOST. A failure before then
            // leaves them ACTIVE and able to commit.
            core.cancelAttemptCalls(sibling.attemptId)
            core.syncQueued(sibling.attemptId)
            core.stats.forget(sibling.attemptId)
        }
        core.stats.forget(attempt.attemptId)
    }

    /**
     * Commit a repair attempt. The staged pages are moved onto the repair's file URIs; only the delta
     * is recorded (`pageIndexes` + `pageDimensions`) with `localBytesDelta`.
     * A broken page aborts the commit with PENDING pages (the repair refetches
     * them).
     */
    suspend fun commitRepair(attemptId: String): Boolean {
        val tentativeAttempt = state.attempts[attemptId] ?: return false
        val key = SeriesKey(tentativeAttempt.owner, tentativeAttempt.seriesId)
        return core.seriesLock(key).withLock {
            core.writer.flush()
            val attempt = state.attempts[attemptId]
                .takeIf { it?.state == AttemptState.ACTIVE } ?: return@withLock false
            val job = state.job(key) ?: return@withLock false
            val chapter = state.chapter(attempt.chapterKey) ?: return@withLock false
            val repair = chapter.repair ?: return@withLock false
            if (!stillCommittable(attempt, job)) return@withLock false
            val staging = File(attempt.stagingPath)
            val seriesDir = core.seriesDir(job)

            val plannedByIdx = state.pages(attemptId).filter { it.state == PageState.STORED }
                .associateBy { it.idx }
            val bytesDelta = Ref.LongRef()
            val broken = ArrayList<PageRow>()
            val merged = mutableMapOf<String, JsonValue>()
            withContext(core.dispatchers.io) {
                repairChapterPages(repair, plannedByIdx, staging, seriesDir, this@CommitJournal, broken, bytesDelta)
            }
            // The file work suspends, so the attempt, job and chapter are read again after it.
            val checked = state.attempts[attemptId]
            val checkedJob = state.job(key)
            val checkedChapter = state.chapter(attempt.chapterKey)
            if (checked == null || checkedJob == null || checkedChapter == null || !stillCommittable(checked, checkedJob)) return@withLock false
            // Unlike the chapter path, any broken page aborts the whole repair and returns false.
            if (broken.isNotEmpty()) {
                resetPages(checked, broken)
                return@withLock false
            }
            for (idx in repair.pageIndexes) {
                val planned = plannedByIdx[idx] ?: continue
                val dim = if (planned.width > 0 && planned.height > 0)
                    EngineJson.obj("width" to JsonNumber.of(planned.width), "height" to JsonNumber.of(planned.height))
                else EngineJson.dim(attempt.dims.getOrNull(idx))
                // Keys are the page indexes as strings, because JSON object keys must be strings.
                merged[idx.toString()] = dim
            }

            // --- commit: delta + attempt + chapter, one write ---
            val now = core.clock.nowMs()
            val payload = EngineJson.obj(
                "chapterId" to JsonNumber.of(attempt.chapterId),
                "pageIndexes" to JsonArray(repair.pageIndexes.map { JsonNumber.of(it) }),
                "pageDimensions" to JsonObject(merged),
                "localBytesDelta" to JsonNumber.of(bytesDelta.element),
            )
            core.writer.write { writes ->
                writes.attempt(checked.copy(state = AttemptState.WON))
                writes.chapter(checkedChapter.copy(state = ChapterState.COMMITTED, lastError = null, failures = 0, repair = null, updatedAt = now))
                val commit = writes.commit { seq ->
                    CommitRow(seq, job.owner, job.seriesId, job.generation, CommitKind.REPAIRED, EngineJson.stringify(payload), emptyList(), now, null, false, attempt.chapterId)
                }
                writes.afterCommit { core.emit(EngineEvent.Commits(job.owner, commit.seq)) }
            }
            core.syncQueued(attemptId)
            // The staging dir is no longer needed: delete it now.
            withContext(core.dispatchers.io) { files.deleteRecursively(staging) }
            true
        }
    }

    /**
     * Appends a commit through the caller's writes and emits it once the write
     * has committed.
     */
    fun simpleCommit(
        w: BatchedWriter.Writes,
        job: JobRow,
        kind: CommitKind,
        payload: JsonObject,
        chapterId: Long? = null,
    ): CommitRow {
        val now = core.clock.nowMs()
        val commit = w.commit { seq -> CommitRow(seq, job.owner, job.seriesId, job.generation, kind, EngineJson.stringify(payload), emptyList(), now, null, false, chapterId) }
        w.afterCommit { core.emit(EngineEvent.Commits(job.owner, commit.seq)) }
        return commit
    }

    /** A `series_state` commit carrying the new state and its message. */
    fun seriesStateCommit(w: BatchedWriter.Writes, job: JobRow, seriesState: String, message: String?): CommitRow =
        simpleCommit(w, job, CommitKind.SERIES_STATE, EngineJson.obj(
            "state" to JsonString(seriesState), "message" to EngineJson.str(message),
        ))

    // ===== file deletion (commit-keyed, never age) =====

    /** Delete the given attempts' staging dirs. */
    suspend fun deleteStaging(attempts: Collection<AttemptRow>) {
        if (attempts.isEmpty()) return
        withContext(core.dispatchers.io) {
            deleteStagingAction(attempts, this@CommitJournal)
        }
    }

    /**
     * The app's ack of the commits up to [upToSeq]. Orphan URIs are recorded as
     * superseded on the last acked commit when there is one (the pending-delete
     * pass removes them); otherwise they are deleted right away.
     */
    suspend fun ack(owner: String, upToSeq: Long, orphanUris: List<String>) {
        val now = core.clock.nowMs()
        // With no orphans there is nothing to delete, so this starts as true.
        var orphansRecorded = orphanUris.isEmpty()
        core.writer.write { writes ->
            writes.raw { tx ->
                tx.ackCommits(owner, upToSeq, now)
                if (orphanUris.isNotEmpty()) {
                    // Read in the same transaction after `ackCommits`, so it already reflects this
                    // ack.
                    val lastAckedSeq = tx.lastAckedSeq(owner)
                    val lastAcked = if (lastAckedSeq > 0L) {
                        // Fetches at most one commit starting just below the seq. The seq match
                        // guards against a gap returning a different commit.
                        tx.commitsAfter(owner, lastAckedSeq - 1L, 1).firstOrNull { it.seq == lastAckedSeq }
                    } else null
                    if (lastAcked != null) {
                        // Resetting `deletesDone` makes `runPendingDeletes` pick this commit up
                        // again with the added orphans.
                        tx.updateCommit(lastAcked.copy(superseded = (lastAcked.superseded + orphanUris).distinct(), deletesDone = false))
                        orphansRecorded = true
                    }
                }
            }
        }
        core.checkpoints.at("ack.after-tx")
        // Nothing was recorded, for example because no commit is acked yet, so the orphans are
        // deleted directly.
        if (!orphansRecorded) deleteUris(owner, orphanUris)
        runPendingDeletes()
    }

    /** Delete the superseded files of every commit still waiting for it, then prune. */
    suspend fun runPendingDeletes() {
        for (commit in core.store.read { it.commitsPendingDeletes() }) {
            deleteUris(commit.owner, commit.superseded)
            core.writer.write { writes ->
                writes.raw { tx ->
                    // Marked done only when the superseded list did not change meanwhile.
                    val current = tx.commitsAfter(commit.owner, commit.seq - 1L, 1).firstOrNull { it.seq == commit.seq }
                    // If an ack appended URIs after this pass read the commit, it stays pending
                    // and the next pass deletes the new ones too.
                    if (current != null && current.superseded == commit.superseded) {
                        tx.updateCommit(current.copy(deletesDone = true))
                    }
                }
            }
        }
        prune()
    }

    /** Delete the given URIs inside the owner's root, skipping protected files. */
    private suspend fun deleteUris(owner: String, uris: List<String>) {
        if (uris.isEmpty()) return
        // With no job and no subscription for the owner there is no root, and nothing is deleted.
        val root = ownerRoot(owner) ?: return
        val protection = protection(owner)
        withContext(core.dispatchers.io) {
            deleteUrisAction(uris, this@CommitJournal, root, protection)
        }
    }

    private fun ownerRoot(owner: String): File? {
        // The owner root comes from a job first, then from the owner's first subscription.
        val job = state.jobs.values.firstOrNull { it.owner == owner }
        if (job != null) return File(job.ownerRoot)
        val subscription = core.store.read { it.subscriptions(owner) }.firstOrNull() ?: return null
        return File(subscription.ownerRoot)
    }

    /**
     * Only files at least two levels below a numeric series dir of [root] may be
     * deleted, never the staging dir or the manifest.
     */
    internal fun deletable(root: File, file: File): Boolean {
        val rootPath = EngineUris.canonical(root) ?: return false
        val path = EngineUris.canonical(file) ?: return false
        // The separator is appended so that a sibling root sharing a prefix (`/r2` against `/r`)
        // does not match.
        if (!path.startsWith(rootPath + File.separator)) return false
        // Example: root `/r` and file `/r/12/rel/p.jpg` give `["12","rel","p.jpg"]`, which is
        // deletable. `/r/12` alone gives one part and is refused.
        val parts = path.substring(rootPath.length + 1).split(File.separatorChar)
        if (parts.size < 2 || parts[0].isEmpty()) return false
        if (!parts[0].all { it.isDigit() }) return false
        // Only the second part is checked, so everything under `.staging` is refused as well.
        return parts[1] != ".staging" && parts[1] != "manifest.json"
    }

    /** Files and release dirs still referenced by unacked commits or committed chapters. */
    fun protection(owner: String): Protection {
        val uris = ArrayList<String>()
        for (commit in core.store.read { it.unackedCommits() }) {
            if (commit.owner != owner) continue
            // Commits whose payload does not parse protect nothing.
            val payload = EngineJson.asObject(EngineJson.parseOrNull(commit.payloadJson)) ?: continue
            for (value in EngineJson.asArray(payload["localPages"])) {
                EngineJson.asString(value)?.let(uris::add)
            }
            EngineJson.asString(payload["coverUri"])?.let(uris::add)
        }
        for (job in state.jobs.values) {
            if (job.owner != owner) continue
            for (chapter in state.chapters(job.key)) {
                chapter.committedUris?.let(uris::addAll)
            }
        }
        val paths = HashSet<String>()
        val dirs = HashSet<String>()
        for (uri in uris) {
            val file = EngineUris.toFile(uri) ?: continue
            val path = EngineUris.canonical(file) ?: continue
            paths.add(path)
            val parent = file.parentFile ?: continue
            // A parent dir is protected only when its name parses as a release dir.
            if (OfflineLayout.parseReleaseDirName(parent.name) != null) {
                EngineUris.canonical(parent)?.let(dirs::add)
            }
        }
        return Protection(paths, dirs)
    }

    /**
     * Drop acked commits past retention and finished attempts whose chapter is
     * no longer referenced by an unacked commit.
     */
    private fun prune() {
        val cutoff = core.clock.nowMs() - core.policy.engine.ackedCommitRetentionMs
        val finished = core.store.read { reader ->
            reader.attempts().filter { attempt ->
                !attempt.state.live && state.chapter(attempt.chapterKey)?.state?.unfinished != true
            }
        }
        val referenced = core.store.read { it.unackedCommits() }
            .mapNotNull { commit -> commit.chapterId?.let { ChapterKey(commit.owner, commit.seriesId, it) } }
            .toSet()
        core.writer.write { writes ->
            writes.raw { tx -> tx.pruneAckedCommits(cutoff) }
            for (attempt in finished) {
                // Attempts whose chapter is still referenced by an unacked commit are kept.
                if (attempt.chapterKey !in referenced) writes.deleteAttempt(attempt.attemptId)
            }
        }
    }

    companion object {
        /** The engine commit as sent to the app: the row's fields, then the payload's. */
        fun toEngineCommit(row: CommitRow): JsonObject {
            val fields = LinkedHashMap<String, JsonValue>()
            fields["seq"] = JsonNumber.of(row.seq)
            fields["owner"] = JsonString(row.owner)
            fields["seriesId"] = JsonNumber.of(row.seriesId)
            fields["generation"] = JsonNumber.of(row.generation)
            fields["kind"] = JsonString(row.kind.wire)
            EngineJson.asObject(EngineJson.parseOrNull(row.payloadJson))?.fields?.forEach { (key, value) ->
                if (!fields.containsKey(key)) fields[key] = value
            }
            return JsonObject(fields)
        }
    }

    class Protection(private val paths: Set<String>, private val dirs: Set<String>) {
        /**
         * True when [file] cannot be resolved, is a protected file, lies in or
         * around a protected release dir, or contains a protected file.
         */
        fun covers(file: File): Boolean {
            // A path that cannot be resolved counts as covered, so it is never deleted.
            val path = EngineUris.canonical(file) ?: return true
            if (path in paths) return true
            // This covers the protected dir itself, anything inside it, and any ancestor of it.
            if (dirs.any { dir ->
                    path == dir || path.startsWith(dir + File.separator) || dir.startsWith(path + File.separator)
                }) return true
            // An ancestor of a protected file is covered, so a recursive delete cannot reach that
            // file.
            return paths.any { it.startsWith(path + File.separator) }
        }
    }
}
