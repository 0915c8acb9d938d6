package local.mornimane.manhwavault.offline.engine

import java.io.File
import kotlinx.coroutines.withContext
import local.mornimane.manhwavault.offline.contracts.OfflineLayout

/**
 * Startup recovery. Cancels foreign active jobs, finishes or rolls back interrupted commits,
 * resets pages and chapters that cannot be trusted and removes orphan staging directories.
 */
internal class Recovery(
    private val core: EngineCore,
    private val journal: CommitJournal,
    private val cancel: CancelAndDelete,
) {
    data class Report(
        val cancelledJobs: Int,
        val partFilesDeleted: Int,
        val commitsFinished: Int,
        val pagesReset: Int,
        val stagingDirsDeleted: Int,
    )

    private val state: EngineState get() = core.state
    private val files: EngineFiles get() = core.files

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    suspend fun run(): Report {
        core.store.read { state.load(it) }
        val now = core.clock.nowMs()
        val policy = core.policy

        // 0. Foreign ACTIVE jobs → CANCELLED
        val activeOwner = state.activeOwner
        // Foreign means ACTIVE and owned by anyone other than the current activeOwner; jobs of the
        // current owner are left running.
        val foreign = state.jobs.values.filter { it.state == JobState.ACTIVE && it.owner != activeOwner }
        for (fj in foreign) {
            cancel.dropSeriesWork(fj.key, ChapterState.CANCELLED, false)
        }
        if (foreign.isNotEmpty()) {
            core.writer.write { tx ->
                for (fj in foreign) {
                    tx.job(fj.copy(state = JobState.CANCELLED, updatedAt = now))
                }
            }
            // Staging folders are removed only after the CANCELLED rows have been written.
            withContext(core.dispatchers.io) {
                for (fj in foreign) {
                    files.deleteRecursively(File(core.seriesDir(fj), ".staging"))
                }
            }
        }

        val pagesToReset = mutableListOf<PageRow>()
        val attemptUpdates = mutableListOf<AttemptRow>()
        var partFilesDeleted = 0
        var commitsFinished = 0

        // Steps 1–3: attempts with persisted state.
        for (listed in state.attempts.values.toList()) {
            // Re-read, as a commit finished earlier in this loop may have superseded this attempt.
            val att = state.attempts[listed.attemptId] ?: continue
            // Attempts whose series has no job are skipped here, but their staging paths still
            // count as referenced in step 5, so those folders are kept.
            val job = state.job(SeriesKey(att.owner, att.seriesId)) ?: continue
            val staging = File(att.stagingPath)
            val pages = state.pages(att.attemptId)
            val stagingExists = withContext(core.dispatchers.io) { files.isDirectory(staging) }

            // 1. Active attempt without staging dir: complete release dir → finish commit
            if (!stagingExists && att.state == AttemptState.ACTIVE) {
                val finalDir = OfflineLayout.releaseDir(
                    core.seriesDir(job), att.chapterId, att.release.chapterId, att.attemptId,
                )
                val complete = withContext(core.dispatchers.io) {
                    // Complete requires the release dir, exactly pageCount page rows, and every
                    // page STORED with a file whose length equals its recorded bytes.
                    files.isDirectory(finalDir) &&
                        pages.size == att.pageCount &&
                        pages.all {
                            it.state == PageState.STORED && it.fileName != null &&
                                files.length(File(finalDir, it.fileName)) == it.bytes
                        }
                }
                // Repair attempts are never committed here. Like incomplete attempts, they lose
                // their release dir and fall through to steps 2 and 3.
                if (complete && att.role != AttemptRole.REPAIR) {
                    // Other live attempts of the same chapter are superseded by this commit, and
                    // their staging is deleted afterwards.
                    val replaced = state.liveAttempts(att.chapterKey).filter { it.attemptId != att.attemptId }
                    journal.finishChapterCommit(att, job, finalDir, replaced)
                    journal.deleteStaging(replaced)
                    commitsFinished++
                    continue
                }
                // Incomplete or repair attempt: drop the release dir
                withContext(core.dispatchers.io) {
                    if (files.isDirectory(finalDir)) files.deleteRecursively(finalDir)
                }
            }

            // 2. delete *.part files and collect STORED pages without a matching file
            var touched = att
            val (parts, invalid) = withContext(core.dispatchers.io) {
                var deleted = 0
                if (stagingExists) {
                    for (part in files.list(staging)) {
                        if (part.name.endsWith(".part")) {
                            files.delete(part)
                            deleted++
                        }
                    }
                }
                val invalidPages = pages.filter {
                    it.state == PageState.STORED &&
                        (it.fileName == null || !files.length(File(staging, it.fileName ?: ""))
                            .let { len -> len == it.bytes })
                }
                deleted to invalidPages
            }
            partFilesDeleted += parts

            // 3. STORED pages without a matching file → PENDING
            for (pr in invalid) {
                pagesToReset += pr.copy(pr.attemptId, pr.idx, PageState.PENDING, null, 0L, 0, 0)
            }
            val invalidIdx = invalid.map { it.idx }.toSet()
            // Counters are rebuilt from the pages that survive the check. With 10 STORED pages and
            // 2 invalid, pagesDone becomes 8 and bytesDone is the sum over those 8.
            val remainingStored = pages.filter { it.state == PageState.STORED && it.idx !in invalidIdx }
            touched = touched.copy(
                pagesDone = remainingStored.size,
                bytesDone = remainingStored.sumOf { it.bytes },
            )
            // Data class equality means the attempt is rewritten only when a counter actually
            // changed.
            if (touched != att) attemptUpdates += touched
        }

        // 4. RESOLVING chapters, and READY/TRANSFERRING chapters without an active live attempt → PENDING
        val chapterResets = mutableListOf<ChapterRow>()
        for (job in state.jobs.values) {
            for (ch in state.chapters(job.key)) {
                val liveActive = state.liveAttempts(ch.key).any { it.state == AttemptState.ACTIVE }
                // RESOLVING is always reset. READY and TRANSFERRING are reset only when the
                // chapter has no ACTIVE live attempt.
                if (ch.state == ChapterState.RESOLVING ||
                    ((ch.state == ChapterState.READY || ch.state == ChapterState.TRANSFERRING) && !liveActive)
                ) {
                    chapterResets += ch.copy(
                        state = ChapterState.PENDING,
                        updatedAt = now,
                    )
                }
            }
        }
        // Attempts close to expiry → queue a re-resolve
        for (att in state.attempts.values) {
            val expiresAt = att.expiresAt
            // With now = 1000 and a window of 500, expiresAt 1400 is queued and 1500 is not.
            if (expiresAt != null && expiresAt < now + policy.engine.recoveryReResolveWithinMs) {
                core.reResolveDue.add(att.attemptId)
            }
        }

        // All row changes go in one write, which is skipped when nothing changed.
        if (pagesToReset.isNotEmpty() || attemptUpdates.isNotEmpty() ||
            chapterResets.isNotEmpty()
        ) {
            core.writer.write { tx ->
                // An attempt that a commit in the loop superseded after it was read keeps its new state.
                for (a in attemptUpdates) if (state.attempts[a.attemptId]?.state == a.state) tx.attempt(a)
                if (pagesToReset.isNotEmpty()) tx.pages(pagesToReset)
                for (c in chapterResets) tx.chapter(c)
            }
        }

        // 5. Orphan staging directories (not referenced by any attempt) → up to N per run
        val referenced = state.attempts.values.mapNotNull {
            EngineUris.canonical(File(it.stagingPath))
        }.toSet()
        var stagingDeleted = 0
        val maxThisRun = policy.engine.recoveryStagingDeleteMax
        withContext(core.dispatchers.io) {
            // A series dir shared by several jobs is scanned once.
            val seriesDirs = state.jobs.values.map { core.seriesDir(it) }.distinctBy { it.path }
            for (dir in seriesDirs) {
                val stage = File(dir, ".staging")
                if (!files.isDirectory(stage)) continue
                for (child in files.list(stage)) {
                    // The cap applies to the whole run across all series. The remaining orphans
                    // are left for a later run.
                    if (stagingDeleted >= maxThisRun) return@withContext
                    if (EngineUris.canonical(child) !in referenced) {
                        files.deleteRecursively(child)
                        stagingDeleted++
                    }
                }
            }
        }

        journal.runPendingDeletes()

        val report = Report(
            cancelledJobs = foreign.size,
            partFilesDeleted = partFilesDeleted,
            commitsFinished = commitsFinished,
            pagesReset = pagesToReset.size,
            stagingDirsDeleted = stagingDeleted,
        )
        core.log.info("recovery $report")
        return report
    }
}
