/*
 * Turns submitted job specs and subscription lists into stored job, chapter and subscription rows.
 * submit parses each JSON value, rejects it for owner, tombstone, generation or root reasons, and
 * otherwise upserts it; a bad entry is recorded per series and never aborts the batch. upsert
 * carries per-job state over only from a row of the same generation, derives chapter rows from the
 * knownDone, existing and repair data, writes them in one writer call, and only then cancels
 * attempts of chapters it committed. A newer generation first has the old generation's work
 * dropped through CancelAndDelete.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.SubmitRejectReason

/**
 * Job intake. Handles submit / updateSubscriptions.
 */
internal class JobIntake(
    private val core: EngineCore,
    private val cancel: CancelAndDelete,
) {
    /**
     * Read through core on every access, so each lookup sees the current engine state.
     */
    private val state: EngineState get() = core.state

    /**
     * Both lists are keyed by seriesId and keep the order of the submitted values.
     */
    data class Result(val accepted: List<Long>, val rejected: List<Pair<Long, SubmitRejectReason>>)

    suspend fun submit(values: List<JsonValue>): Result {
        val accepted = mutableListOf<Long>()
        val rejected = mutableListOf<Pair<Long, SubmitRejectReason>>()
        for (json in values) {
            val spec = try {
                JobSpecParser.parse(json)
            } catch (e: JobSpecParser.InvalidSpec) {
                // An unparsable spec does not abort the submit; it is returned as rejected.
                core.log.warn("invalid spec: ${e.message}")
                // The spec failed to parse, so the series id is taken from the raw JSON instead.
                rejected += JobSpecParser.seriesIdOf(json) to SubmitRejectReason.INVALID_SPEC
                continue
            }
            // Checked before root resolution; the order is owner, then tombstone, then generation.
            val hint = rejection(spec)
            if (hint != null) {
                rejected += spec.seriesId to hint
                continue
            }
            val root = core.ownerRoots.resolve(spec.owner, spec.ownerRoot, spec.legacyOwnerRoot)
            if (root == null) {
                rejected += spec.seriesId to SubmitRejectReason.INVALID_ROOT
                continue
            }
            upsert(spec, root.path)
            accepted += spec.seriesId
        }
        return Result(accepted, rejected)
    }

    /** Owner/tombstone/generation check. Returns the rejection reason, or null when acceptable. */
    private fun rejection(spec: JobSpec): SubmitRejectReason? {
        if (spec.owner != state.activeOwner) return SubmitRejectReason.OWNER_MISMATCH
        val key = SeriesKey(spec.owner, spec.seriesId)
        // A job at or below the tombstone generation is not revived.
        val tomb = state.tombstones[key]
            ?: core.store.read { it.tombstone(spec.owner, spec.seriesId) }
        // The in-memory tombstone is used first, the store only as fallback. With a tombstone of
        // 5, generation 5 is rejected and 6 passes.
        if (tomb != null && spec.generation <= tomb) return SubmitRejectReason.TOMBSTONED
        val existing = state.job(key)
        // An equal generation passes as a resend: with an existing generation 4, spec 4 is
        // accepted and spec 3 is stale.
        if (existing != null && spec.generation < existing.generation) return SubmitRejectReason.STALE_GENERATION
        return null
    }

    /** Upserts one active key (owner, series). A same-generation resend keeps the per-job state. */
    private suspend fun upsert(spec: JobSpec, canonicalRoot: String) {
        val now = core.clock.nowMs()
        val key = SeriesKey(spec.owner, spec.seriesId)
        val old = state.job(key)
        // New generation: clear the previous generation's work. A resend (same generation) is unaffected.
        if (old != null && spec.generation > old.generation) {
            // Must run before the lookup below, which then reads the state as it is after the
            // drop.
            cancel.dropSeriesWork(key, ChapterState.CANCELLED, true)
        }
        val sameGen = state.job(key)?.takeIf { it.generation == spec.generation }
        // When the selection fields (scope, start chapter, target list) changed or the manifest is
        // past its reuse window, the manifest is checked again.
        val selectionChanged = sameGen != null && (sameGen.scope != spec.scope ||
            sameGen.startChapterId != spec.startChapterId ||
            sameGen.onlyChapterIds != spec.onlyChapterIds)
        // Example: checked at 1000, now 5000, reuse window 3000 gives 4000 > 3000, so the manifest
        // is stale and due.
        val manifestStale = sameGen == null || sameGen.manifestCheckedAt == null ||
            now - sameGen.manifestCheckedAt > core.policy.transfer.manifestReuseMs
        // A manifestDue already set on the same-generation row stays set until a later check
        // clears it.
        val due = selectionChanged || manifestStale || sameGen?.manifestDue == true
        val job = JobRow(
            owner = spec.owner,
            seriesId = spec.seriesId,
            generation = spec.generation,
            jobClass = spec.jobClass,
            scope = spec.scope,
            startChapterId = spec.startChapterId,
            network = spec.network,
            state = JobState.ACTIVE,
            pausedReason = sameGen?.pausedReason,
            seriesTitle = spec.seriesTitle,
            ownerRoot = canonicalRoot,
            legacyRoot = spec.legacyOwnerRoot,
            coverUrl = spec.coverUrl ?: sameGen?.coverUrl,
            // Headers change only when a cover URL comes with them; otherwise the stored headers stay.
            coverHeaders = if (spec.coverUrl != null) spec.coverHeaders
                else sameGen?.coverHeaders ?: emptyMap(),
            primarySource = sameGen?.primarySource ?: spec.primarySource,
            deficit = sameGen?.deficit ?: 0.0,
            lastServedAt = sameGen?.lastServedAt ?: 0L,
            manifestCheckedAt = sameGen?.manifestCheckedAt,
            createdAt = sameGen?.createdAt ?: now,
            updatedAt = now,
            knownDone = spec.knownDone,
            onlyChapterIds = spec.onlyChapterIds,
            requestedAt = spec.requestedAt,
            // Cover: no URL keeps the previous state, a cover already done for the same URL stays done, else pending.
            coverState = when {
                // With no URL and no same-generation row the cover state is null.
                spec.coverUrl == null -> sameGen?.coverState
                sameGen?.coverState == "done" && sameGen.coverUrl == spec.coverUrl -> "done"
                else -> "pending"
            },
            message = null,
            manifestDue = due,
            lastSeriesState = if (sameGen?.state == JobState.ACTIVE) sameGen.lastSeriesState else null,
        )
        // Rows of the current generation state, indexed by chapter id so later loops can find them
        // directly.
        val chapters = state.chapters(key).associateBy { it.chapterId }
        val derived = mutableListOf<ChapterRow>()
        val knownDonePending = mutableListOf<ChapterKey>()
        // Unfinished chapters the server knows as done are committed (unless under repair) and their running attempts cancelled.
        for (row in chapters.values) {
            // Skips chapters not known as done, already finished, or listed for repair.
            if (row.chapterId !in spec.knownDone || !row.state.unfinished || row.chapterId in spec.repair) continue
            derived += row.copy(
                state = ChapterState.COMMITTED,
                updatedAt = now,
                doneBeforeEngine = true,
            )
            // Collected so their attempts are cancelled only after the commit is written.
            knownDonePending += row.key
        }
        for ((id, existingSpec) in spec.existing) {
            // A row derived earlier in this pass takes precedence over the stored one, so that
            // change is not lost.
            val row = (derived.firstOrNull { it.chapterId == id } ?: chapters[id])
            if (row == null) {
                // The estimate is the page count of the existing data, or the policy default when
                // that count is zero.
                derived += newChapter(job, id, now, existingSpec.pages.size.takeIf { it > 0 }
                    ?: core.policy.selection.defaultEstPages)
                    .copy(existing = existingSpec, excludedSources = existingSpec.sourceExclusions.toSet())
            } else if (row.state.unfinished && row.existing == null && state.liveAttempts(row.key).isEmpty()) {
                // Removing first keeps at most one row per chapter id in derived.
                derived.removeAll { it.chapterId == id }
                derived += row.copy(existing = existingSpec, excludedSources = row.excludedSources + existingSpec.sourceExclusions, updatedAt = now)
            }
        }
        for ((id, repairSpec) in spec.repair) {
            val row = derived.firstOrNull { it.chapterId == id } ?: chapters[id]
            if (row == null) {
                // The estimate is the highest repair page index plus one: indexes 0, 3 and 7 give
                // 8, and an empty list gives 1.
                derived += newChapter(job, id, now, (repairSpec.pageIndexes.maxOrNull() ?: 0) + 1)
                    .copy(repair = repairSpec)
            } else if (!row.state.unfinished || row.state == ChapterState.PENDING && state.liveAttempts(row.key).isEmpty()) {
                // Only chapters without a running attempt are queued again for repair.
                derived.removeAll { it.chapterId == id }
                // Finished chapters, and pending ones with no live attempt, are reset to PENDING
                // with the error class cleared.
                derived += row.copy(state = ChapterState.PENDING, lastErrorClass = null, repair = repairSpec, updatedAt = now)
            }
        }
        // The job and all derived chapters go through a single writer call.
        core.writer.write { w ->
            w.job(job)
            derived.forEach { w.chapter(it) }
        }
        // Runs after the write, so the committed chapter rows are stored before their attempts are
        // stopped.
        if (knownDonePending.isNotEmpty()) cancel.stopChapterAttempts(knownDonePending, AttemptState.CANCELLED)
        core.log.info("job ${spec.seriesId} gen ${spec.generation} ${spec.jobClass.wire} accepted (manifestDue=${job.manifestDue})")
    }

    /**
     * Builds a PENDING chapter row for the job's owner, series and generation with the given page
     * estimate and empty collections, stamped with now.
     */
    private fun newChapter(job: JobRow, chapterId: Long, now: Long, estPages: Int): ChapterRow = ChapterRow(
        job.owner, job.seriesId, chapterId,
        job.generation, Int.MAX_VALUE, null,
        estPages, emptyList(), emptyList(),
        emptySet(),
        emptySet(), ChapterState.PENDING, null, 0, 0, 0L,
        null, null, null, null, null, null,
        now, 0, 0, emptySet(), false,
    )

    /** Receives a subscription update. The stored lastCheckedAt is kept. */
    suspend fun updateSubscriptions(owner: String, values: List<JsonValue>) {
        // Read first so that each series keeps its stored lastCheckedAt across the update.
        val stored = core.store.read { it.subscriptions(owner) }
            .associateBy { it.seriesId }
        val parsed = values.mapNotNull { json ->
            val spec = try { JobSpecParser.parseSubscription(json) } catch (e: JobSpecParser.InvalidSpec) {
                // Unlike submit, an invalid entry is only logged and left out; the caller gets no
                // rejection list.
                core.log.warn("invalid subscription: ${e.message}"); return@mapNotNull null
            }
            // An entry whose root cannot be resolved is dropped without a log line.
            val root = core.ownerRoots.resolve(owner, spec.ownerRoot, spec.legacyOwnerRoot) ?: return@mapNotNull null
            SubscriptionRow(
                owner = owner, seriesId = spec.seriesId, generation = spec.generation,
                favorite = spec.favorite, autoUpdate = spec.autoUpdate,
                scope = spec.scope, startChapterId = spec.startChapterId,
                knownDone = spec.knownDone, ownerRoot = root.path,
                legacyRoot = spec.legacyOwnerRoot, seriesTitle = spec.seriesTitle,
                lastCheckedAt = stored[spec.seriesId]?.lastCheckedAt,
            )
        }
        // The parsed list, which may be empty, is passed for this owner in one write.
        core.writer.write { w -> w.subscriptions(owner, parsed) }
    }
}
