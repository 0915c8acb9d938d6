/*
 * Settles the results of series-level work (manifest fetches, cover downloads and subscription
 * checks) and decides when a series job ends. Each handler first clears its in-flight entry in
 * core.flight and reads the job or subscription again from core.state. Row changes and their
 * journal commits are written together inside one core.writer.write block. Failed fetches become
 * retry times in core.manifestRetryAt, with manifest attempt counts kept in manifestTries.
 * checkCompletion scans the active owner's jobs and ends finished ones through finishSeries, which
 * writes the final state and emits an EngineEvent.
 */
package local.mornimane.manhwavault.offline.engine

import java.io.File
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.CommitKind
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.ServerManifest

/**
 * Settles the result of a series-level step and decides when a series is
 * finished.
 */
internal class SeriesSteps(
    private val core: EngineCore,
    private val journal: CommitJournal,
    private val executor: AttemptExecutor,
    private val cancel: CancelAndDelete,
) {
    private val state get() = core.state
    /**
     * Counts consecutive failed manifest fetches per series and indexes into the retry delay
     * ladder; a successful fetch removes the entry.
     */
    private val manifestTries = HashMap<SeriesKey, Int>()

    suspend fun onManifest(key: SeriesKey, result: ApiResult<ServerManifest>) {
        // The in-flight entry is removed before any early return, so it is cleared even when the
        // job is gone or no longer ACTIVE.
        core.flight.manifests.remove(key)
        val job = state.job(key) ?: return
        if (job.state != JobState.ACTIVE) return
        val now = core.clock.nowMs()
        val manifest = when (result) {
            is ApiResult.Failed -> {
                onManifestFailed(job, result, now)
                return
            }
            is ApiResult.Ok -> result.value
        }
        // A successful fetch resets both the attempt counter and any pending retry time for this
        // series.
        manifestTries.remove(key); core.manifestRetryAt.remove(key)
        // An automatic job whose series is no longer a favorite ends as DONE with "unfavorited";
        // its remaining chapter work becomes SKIPPED, but the chapter rows are kept.
        if (job.jobClass == JobClass.AUTO && !manifest.isFavorite) {
            core.writer.write { w ->
                w.job(
                    job.copy(
                        state = JobState.DONE,
                        updatedAt = now,
                        lastSeriesState = "unfavorited",
                    ),
                )
                journal.seriesStateCommit(w, job, "unfavorited", null)
            }
            cancel.dropSeriesWork(key, ChapterState.SKIPPED, deleteChapterRows = false)
            return
        }
        val application = try {
            ManifestApplier.apply(job, manifest, state.chapters(key), now, core.policy)
        } catch (e: ManifestApplier.ManifestFormatException) {
            // A malformed manifest is retried like a transient host error.
            onManifestFailed(
                job,
                ApiResult.Failed(ErrorClass.HOST_TRANSIENT, null, "manifest-format", null, e.message ?: "bad manifest"),
                now,
            )
            return
        }
        // The job row, every chapter row produced by the applier and the MANIFEST commit are
        // written in one block.
        core.writer.write { w ->
            w.job(application.job)
            for (row in application.chapters) w.chapter(row)
            journal.simpleCommit(w, application.job, CommitKind.MANIFEST, application.payload)
        }
        // Chapters the applier marked as skipped have their running attempts stopped as CANCELLED.
        if (application.skipped.isNotEmpty()) cancel.stopChapterAttempts(application.skipped, AttemptState.CANCELLED)
        core.log.info(
            "manifest ${job.seriesId}: ${application.selectedIds.size} of ${application.availableTotal} chapters selected",
        )
        // An empty selection ends a user job as ERROR, while an automatic job stays ACTIVE with
        // nothing selected.
        if (application.selectedIds.isEmpty() && job.jobClass != JobClass.AUTO) {
            finishSeries(job.key, JobState.ERROR, "error", "No readable chapters are available yet.")
        }
    }

    private fun onManifestFailed(job: JobRow, failure: ApiResult.Failed, now: Long) {
        val key = job.key
        when (failure.errorClass) {
            // Auth failures only block the executor, and no retry time is set here.
            ErrorClass.AUTH_UNAVAILABLE -> executor.blockAuth()
            // Cancelled or offline fetches are made due again at once without using up a rung of
            // the retry ladder.
            ErrorClass.CANCELLED, ErrorClass.DEVICE_OFFLINE -> core.manifestRetryAt[key] = now
            ErrorClass.RELEASE_PERMANENT, ErrorClass.SOURCE_BLOCKED -> {
                // A permanent failure ends the series as ERROR, using the failure's message or a
                // default text when that message is empty.
                finishSeries(key, JobState.ERROR, "error", failure.message.ifEmpty { "This series is not available offline." })
            }
            else -> {
                // With a ladder of three delays, attempts 0, 1 and 2 wait ladder[0], ladder[1] and
                // ladder[2], and the count rises to 3. Attempt 3 waits resolveParkMs and resets
                // the count to 0, so the ladder starts over after the park.
                val attempt = manifestTries[key] ?: 0
                val ladder = core.policy.transfer.resolveRetryDelaysMs
                val wait = if (attempt < ladder.size) ladder[attempt]
                else core.policy.transfer.resolveParkMs
                manifestTries[key] = if (attempt < ladder.size) attempt + 1 else 0
                core.manifestRetryAt[key] = now + wait
            }
        }
    }

    suspend fun onCover(key: SeriesKey, outcome: PageOutcome) {
        core.flight.covers.remove(key)
        val job = state.job(key) ?: return
        if (job.state != JobState.ACTIVE) return
        val now = core.clock.nowMs()
        // A stored cover marks coverState "done" and commits its file URI. A failed cover marks it
        // "failed" unless the failure was a cancellation or loss of network, in which case
        // coverState is left as it was.
        when (outcome) {
            is PageOutcome.Stored -> {
                val uri = EngineUris.toUri(File(core.seriesDir(job), outcome.fileName))
                core.writer.write { w ->
                    w.job(job.copy(coverState = "done", updatedAt = now))
                    journal.simpleCommit(w, job, CommitKind.COVER, EngineJson.obj("coverUri" to JsonString(uri)))
                }
            }
            is PageOutcome.Failed -> {
                if (outcome.errorClass == ErrorClass.CANCELLED || outcome.errorClass == ErrorClass.DEVICE_OFFLINE) return
                core.writer.write { w -> w.job(job.copy(coverState = "failed", updatedAt = now)) }
            }
        }
    }

    // ---- subscriptions -----------------------------------------------

    suspend fun onSubscription(key: SeriesKey, result: ApiResult<ServerManifest>) {
        // Unlike onManifest, this handler does not require an ACTIVE job, only a subscription row
        // for the key.
        core.flight.subscriptionChecks.remove(key)
        val sub = state.subscriptions[key] ?: return
        val now = core.clock.nowMs()
        val checked = sub.copy(lastCheckedAt = now)
        val manifest = when (result) {
            is ApiResult.Failed -> {
                // Every failure parks the check for resolveParkMs, without the retry ladder, and
                // lastCheckedAt is not saved.
                if (result.errorClass == ErrorClass.AUTH_UNAVAILABLE) executor.blockAuth()
                core.manifestRetryAt[key] = now + core.policy.transfer.resolveParkMs
                return
            }
            is ApiResult.Ok -> result.value
        }
        val existing = state.job(key)
        // Existing chapter rows are only passed to the planner when the job belongs to the
        // subscription's current generation; otherwise the planner sees an empty list.
        val current = if (existing != null && existing.generation == sub.generation) state.chapters(key) else emptyList()
        val decision = try {
            AutoUpdatePlanner.decide(sub, manifest, current, core.policy)
        } catch (e: ManifestApplier.ManifestFormatException) {
            core.manifestRetryAt[key] = now + core.policy.transfer.resolveParkMs
            return
        }
        when (decision) {
            // With no change, only the updated lastCheckedAt is saved.
            AutoUpdatePlanner.Decision.NoChange -> core.writer.write { w -> w.subscription(checked) }
            AutoUpdatePlanner.Decision.Unfavorited -> {
                // The commit is recorded against a job built from the subscription and any
                // existing job, but no job row is written in this branch.
                val auto = AutoUpdatePlanner.autoJob(sub, existing, now)
                core.writer.write { w ->
                    w.subscription(checked.copy(favorite = false))
                    journal.seriesStateCommit(w, auto, "unfavorited", null)
                }
            }
            is AutoUpdatePlanner.Decision.Notify -> {
                core.writer.write { w -> w.subscription(checked) }
                // The subscription is already saved, so a failing host callback is only logged and
                // does not undo it.
                try {
                    core.host.onEngineAttention(
                        "new-chapters", "${decision.newChapterIds.size} new chapters of ${sub.seriesTitle}",
                    )
                } catch (e: RuntimeException) {
                    core.log.warn("onEngineAttention failed", e)
                }
            }
            is AutoUpdatePlanner.Decision.Enqueue -> {
                if (existing != null && existing.generation != sub.generation) {
                    // A job from an older generation is cancelled and its chapter rows are deleted before
                    // the new automatic job is built.
                    cancel.dropSeriesWork(key, ChapterState.CANCELLED, deleteChapterRows = true)
                }
                // The job and its chapters are read again after the possible drop, so the applier
                // works from what dropSeriesWork left rather than the earlier row.
                val auto = AutoUpdatePlanner.autoJob(sub, state.job(key), now)
                val application = ManifestApplier.apply(auto, manifest, state.chapters(key), now, core.policy)
                core.writer.write { w ->
                    w.subscription(checked)
                    w.job(application.job)
                    for (row in application.chapters) w.chapter(row)
                    journal.simpleCommit(w, application.job, CommitKind.MANIFEST, application.payload)
                }
                core.log.info(
                    "auto update ${key.seriesId}: ${decision.newChapterIds.size} new chapters queued",
                )
            }
        }
    }

    // ---- series completion -------------------------------------------

    /**
     * A series is finished once its manifest is applied, its cover is
     * settled and none of its chapters is still unfinished.
     */
    fun checkCompletion() {
        // Iterates over a snapshot of the jobs, since finishSeries writes job rows inside the
        // loop.
        for (job in state.jobs.values.toList()) {
            if (job.state != JobState.ACTIVE || job.owner != state.activeOwner) continue
            if (Planner.needsManifest(job)) continue
            if (job.coverState == "pending") continue
            val chapters = state.chapters(job.key)
            // Chapters AWAITING_SOURCE do not hold back completion; they are counted instead.
            if (chapters.any { it.state.unfinished && it.state != ChapterState.AWAITING_SOURCE }) continue
            val waiting = chapters.count { it.state == ChapterState.AWAITING_SOURCE }
            val committed = chapters.count { it.state == ChapterState.COMMITTED }
            // The signature is stored so that the same counts are not reported twice.
            val signature = "done:$committed:$waiting"
            if (job.lastSeriesState == signature) continue
            // With 5 committed and 2 waiting, the signature is "done:5:2" and the job stays
            // ACTIVE. A later "done:6:1" reports again, and only a count with 0 waiting moves the
            // job to DONE.
            finishSeries(
                job.key,
                if (waiting == 0) JobState.DONE else JobState.ACTIVE,
                "done", signature = signature,
            )
        }
    }

    /**
     * Reads the job again and writes the new state, the message (null clears any earlier one) and
     * the signature, which defaults to seriesState. It then emits a State event tagged "series-"
     * plus the series id.
     */
    private fun finishSeries(
        key: SeriesKey,
        to: JobState,
        seriesState: String,
        message: String? = null,
        signature: String = seriesState,
    ) {
        val job = state.job(key) ?: return
        val now = core.clock.nowMs()
        core.writer.write { w ->
            w.job(job.copy(state = to, updatedAt = now, message = message, lastSeriesState = signature))
            journal.seriesStateCommit(w, job, seriesState, message)
        }
        core.emit(EngineEvent.State(job.owner, seriesState, "series-${job.seriesId}"))
    }

    /**
     * Covers are stored in the same directory as the rest of the series.
     */
    fun coverDir(job: JobRow) = core.seriesDir(job)

    companion object {
        const val COVER_STEM = "cover"
    }
}
