/*
 * Assembles a JSON snapshot for one owner. build walks every job in the engine state, keeps those
 * whose owner matches, and asks seriesSnapshot for a per-series object keyed by the series id.
 * seriesSnapshot derives chapter counts, page progress, active sources and the earliest future
 * retry from the chapter rows and live attempts. It then hands the coarse state label to stateOf,
 * which checks job state, pending work, planner block reasons and in-flight containers in a fixed
 * order, so the first match wins. Nothing is written back, and each value comes from the
 * arguments.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.EngineSeriesState
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString

/**
 * Builds the per-owner engine snapshot. Pure: it reads only the in-memory tables and the
 * in-flight containers. `pagesDone`/`pagesTotalEstimate` carry the series progress.
 */
object SnapshotBuilder {

    /** Inputs threaded in from the service/scheduler. */
    class Inputs(
        val owner: String,
        val nowMs: Long,
        val host: HostKind,
        val running: Boolean,
        val bytesPerSec: Long,
        val lastCommitSeq: Long,
        val lastAckedSeq: Long,
        /** Live planner inputs; may be null. */
        val planner: PlannerInput?,
    )

    fun build(state: EngineState, flight: InFlight, authUsable: Boolean, inputs: Inputs): JsonObject {
        val seriesSnaps = buildMap<String, JsonObject> {
            for (job in state.jobs.values) {
                // Jobs of other owners are skipped, so the series map holds only this owner's
                // series; with none it is an empty JSON object.
                if (job.owner != inputs.owner) continue
                put(job.seriesId.toString(), seriesSnapshot(state, flight, job, authUsable, inputs))
            }
        }
        return EngineJson.obj(
            "owner" to JsonString(inputs.owner),
            "atMs" to JsonNumber.of(inputs.nowMs),
            "host" to JsonString(inputs.host.wire),
            "bytesPerSec" to JsonNumber.of(inputs.bytesPerSec),
            "lastCommitSeq" to JsonNumber.of(inputs.lastCommitSeq),
            "lastAckedSeq" to JsonNumber.of(inputs.lastAckedSeq),
            "series" to JsonObject(seriesSnaps),
        )
    }

    /** `readablePrefixChapters`: the contiguous committed prefix of the chapters. */
    fun readablePrefix(chapters: List<ChapterRow>): Int {
        var n = 0
        for (ch in chapters) {
            // Counting stops at the first chapter that is not COMMITTED or whose ord is
            // Int.MAX_VALUE; for states COMMITTED, COMMITTED, READY, COMMITTED the result is 2,
            // because the later commit sits behind a gap. An empty list gives 0.
            if (ch.ord == Int.MAX_VALUE || ch.state != ChapterState.COMMITTED) break
            n++
        }
        return n
    }

    private fun seriesSnapshot(
        state: EngineState,
        flight: InFlight,
        job: JobRow,
        authUsable: Boolean,
        inputs: Inputs,
    ): JsonObject {
        val chapters = state.chapters(job.key)
        // Skipped and cancelled chapters are out of scope: exclude them from totals/progress.
        val live = chapters.filter { it.state != ChapterState.SKIPPED && it.state != ChapterState.CANCELLED }
        val attempts = state.liveAttempts(job.key)
        val active = chapters.filter { it.state.active }
        val activeIds = active.map { it.chapterId }

        var pagesDone = 0L
        var pagesTotal = 0L
        for (ch in live) {
            // Among this chapter's live attempts, the one with the most pagesDone supplies
            // progress; it is null when the chapter has none.
            val att = attempts.filter { it.chapterId == ch.chapterId }.maxByOrNull { it.pagesDone }
            if (ch.state == ChapterState.COMMITTED) {
                // A committed chapter adds the size of its committed URI list, or estPages when
                // that list is null, to both done and total, so it always counts as complete (20
                // URIs add 20 and 20). Any other live chapter adds its best attempt's pagesDone,
                // or 0, and that attempt's pageCount, or estPages; an attempt at 5 of 30 adds 5
                // and 30.
                val done = (ch.committedUris?.size ?: ch.estPages).toLong()
                pagesDone += done
                pagesTotal += done
            } else {
                pagesDone += att?.pagesDone ?: 0
                pagesTotal += (att?.pageCount ?: ch.estPages).toLong()
            }
        }

        // The LinkedHashSet drops duplicate sources from ACTIVE attempts while keeping their
        // first-seen order.
        val sources = attempts.filter { it.state == AttemptState.ACTIVE }.map { it.release.source }
            .toCollection(LinkedHashSet())
        // Only retry times after nowMs on unfinished chapters count; the smallest is kept, or null
        // when there is none, and stateOf uses it for WAITING_RETRY.
        val nextRetry = chapters.filter { it.state.unfinished }.mapNotNull { it.nextAttemptAt }
            .filter { it > inputs.nowMs }.minOrNull()

        val st = stateOf(job, chapters, flight, authUsable, inputs, nextRetry)

        // totalChapters counts only live chapters whose ord is not Int.MAX_VALUE unless they carry
        // a repair. The readable prefix is taken over all chapters except SKIPPED ones, so a
        // CANCELLED chapter ends it.
        return EngineJson.obj(
            "seriesId" to JsonNumber.of(job.seriesId),
            "generation" to JsonNumber.of(job.generation),
            "state" to JsonString(st.wire),
            "committedChapters" to JsonNumber.of(live.count { it.state == ChapterState.COMMITTED }),
            "totalChapters" to JsonNumber.of(live.count { it.ord != Int.MAX_VALUE || it.repair != null }),
            "activeChapterIds" to EngineJson.longs(activeIds),
            "readablePrefixChapters" to JsonNumber.of(readablePrefix(chapters.filter { it.state != ChapterState.SKIPPED })),
            "pagesDone" to JsonNumber.of(pagesDone),
            "pagesTotalEstimate" to JsonNumber.of(pagesTotal),
            "sources" to EngineJson.strings(sources),
            "nextRetryAtMs" to EngineJson.num(nextRetry),
            "message" to EngineJson.str(job.message),
            "seriesTitle" to JsonString(job.seriesTitle),
            // The first active chapter's key labels the notification ("Ch. <key>").
            "activeChapterLabel" to EngineJson.str(active.firstOrNull()?.chapterKey),
            "awaitingSourceChapters" to JsonNumber.of(chapters.count { it.state == ChapterState.AWAITING_SOURCE }),
        )
    }

    /** Coarse per-series state. Completion still comes from the counters, never this. */
    private fun stateOf(
        job: JobRow,
        chapters: List<ChapterRow>,
        flight: InFlight,
        authUsable: Boolean,
        inputs: Inputs,
        nextRetry: Long?,
    ): EngineSeriesState {
        // Terminal job states return at once; a CANCELLED job is reported as DONE.
        when (job.state) {
            JobState.DONE, JobState.CANCELLED -> return EngineSeriesState.DONE
            JobState.ERROR -> return EngineSeriesState.ERROR
            JobState.ACTIVE -> Unit
        }

        // An ACTIVE job with no pending chapter work, no manifest due and no pending cover
        // is reported as DONE.
        val needsManifest = Planner.needsManifest(job)
        // AWAITING_SOURCE chapters do not count as pending, so a job holding only those reports
        // DONE when no manifest is due and the cover is not "pending".
        val hasPending = chapters.any { it.state.unfinished && it.state != ChapterState.AWAITING_SOURCE }
        if (!hasPending && !needsManifest && job.coverState != "pending") return EngineSeriesState.DONE

        // Why we are not dispatching, as reported by the planner.
        inputs.planner?.let { p ->
            when (Planner.block(job, p)) {
                // Planner block reasons win over the running flag and in-flight checks. Both
                // PAUSED_ALL and PAUSED_USER map to PAUSED_USER, and any other block falls
                // through.
                JobBlock.PAUSED_ALL, JobBlock.PAUSED_USER -> return EngineSeriesState.PAUSED_USER
                JobBlock.STOPPED_BY_USER -> return EngineSeriesState.STOPPED_BY_USER
                JobBlock.PAUSED_STORAGE -> return EngineSeriesState.PAUSED_STORAGE
                JobBlock.NO_NETWORK -> return EngineSeriesState.WAITING_NETWORK
                JobBlock.WAITING_WIFI -> return EngineSeriesState.WAITING_WIFI
                JobBlock.NOT_ACTIVE_OWNER -> return EngineSeriesState.WAITING_APP
                else -> Unit
            }
        }

        val key = job.key
        // When the engine is not running, in-flight work is never consulted.
        if (!inputs.running) {
            return if (authUsable) EngineSeriesState.QUEUED else EngineSeriesState.WAITING_APP
        }
        // Order matters: PLANNING outranks DOWNLOADING, which outranks RESOLVING. A series with a
        // manifest and pages both in flight reports PLANNING.
        if (key in flight.manifests || key in flight.subscriptionChecks) return EngineSeriesState.PLANNING
        // DOWNLOADING only when pages of this series are in flight or a chapter is transferring.
        if (flight.pagesOfSeries(key) > 0) return EngineSeriesState.DOWNLOADING
        if (chapters.any { it.state == ChapterState.TRANSFERRING }) return EngineSeriesState.DOWNLOADING
        // A resolve in flight for this series, or READY chapters awaiting their worker.
        if (flight.resolves.keys.any { it.series == key } || chapters.any { it.state == ChapterState.READY }) {
            return EngineSeriesState.RESOLVING
        }
        // These checks run only when nothing for this series is in flight.
        if (!authUsable) return EngineSeriesState.WAITING_APP
        if (nextRetry != null) return EngineSeriesState.WAITING_RETRY
        return EngineSeriesState.QUEUED
    }
}
