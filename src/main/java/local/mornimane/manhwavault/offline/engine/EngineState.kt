package local.mornimane.manhwavault.offline.engine

import java.io.File

import local.mornimane.manhwavault.offline.contracts.OfflineLayout

/**
 * In-memory mirror of the working tables: loaded whole through [EngineReader]
 * and then updated by targeted `put*`/`remove*` calls.
 */
class EngineState {
    /**
     * Per-series sorted view. Every change to chaptersBySeries must drop that series here, or
     * chapters() keeps returning a stale list.
     */
    private val sortedChapters = HashMap<SeriesKey, List<ChapterRow>>()
    val meta = HashMap<String, String>()
    val jobs = LinkedHashMap<SeriesKey, JobRow>()
    private val chaptersBySeries = HashMap<SeriesKey, LinkedHashMap<Long, ChapterRow>>()
    val attempts = LinkedHashMap<String, AttemptRow>()
    private val pagesByAttempt = HashMap<String, Array<PageRow?>>()
    val tombstones = HashMap<SeriesKey, Long>()
    val seriesSources = HashMap<SeriesKey, List<SeriesSourceRow>>()
    val subscriptions = LinkedHashMap<SeriesKey, SubscriptionRow>()

    /** Last known seq of the commit log. */
    var lastCommitSeq: Long = 0

    /** `active_owner` from meta. */
    val activeOwner: String? get() = meta["active_owner"]

    fun job(key: SeriesKey): JobRow? = jobs[key]

    fun chapter(key: ChapterKey): ChapterRow? = chaptersBySeries[key.series]?.get(key.chapterId)

    /** The series' chapters by ord and chapterId; the sorted list is cached until the series' chapters change. */
    fun chapters(series: SeriesKey): List<ChapterRow> =
        sortedChapters.getOrPut(series) {
            // Ties on ord are broken by chapterId, so the order is deterministic. An empty result
            // is cached too, until a chapter is put.
            chaptersBySeries[series]?.values?.sortedWith(compareBy<ChapterRow>({ it.ord }, { it.chapterId }))
                ?: emptyList()
        }

    fun chapterCount(series: SeriesKey): Int = chaptersBySeries[series]?.size ?: 0

    /** Live attempts of a chapter. */
    fun liveAttempts(chapter: ChapterKey): List<AttemptRow> = attempts.values.filter {
        it.owner == chapter.owner && it.seriesId == chapter.seriesId && it.chapterId == chapter.chapterId
    }

    fun liveAttempts(series: SeriesKey): List<AttemptRow> =
        attempts.values.filter { it.owner == series.owner && it.seriesId == series.seriesId }

    /** Pages of one attempt in page order; unfilled slots are skipped. */
    fun pages(attemptId: String): List<PageRow> = pagesByAttempt[attemptId]?.filterNotNull() ?: emptyList()

    /**
     * Null for an unfilled slot or an index outside the array, negative included.
     */
    fun page(attemptId: String, idx: Int): PageRow? = pagesByAttempt[attemptId]?.getOrNull(idx)

    /** The series' folder on disk. */
    fun seriesDir(job: JobRow): File = OfflineLayout.seriesDir(File(job.ownerRoot), job.seriesId)

    // ===== Targeted mirror updates =====

    fun putJob(row: JobRow) {
        jobs[row.key] = row
    }

    fun removeJob(key: SeriesKey) {
        // Only the job row goes; its chapters, attempts, pages and tombstone stay until removed
        // separately.
        jobs.remove(key)
    }

    fun putChapter(row: ChapterRow) {
        chaptersBySeries.getOrPut(row.seriesKey) { LinkedHashMap() }[row.chapterId] = row
        sortedChapters.remove(row.seriesKey) // chapter order may have changed
    }

    fun removeChapters(series: SeriesKey) {
        chaptersBySeries.remove(series)
        sortedChapters.remove(series)
    }

    fun putAttempt(row: AttemptRow) {
        // This keeps `attempts` live-only, which liveAttempts relies on without checking state.
        if (row.state.live) attempts[row.attemptId] = row else {
            attempts.remove(row.attemptId); pagesByAttempt.remove(row.attemptId)
        } // a non-live attempt goes together with its pages
    }

    fun removeAttempt(attemptId: String) {
        attempts.remove(attemptId); pagesByAttempt.remove(attemptId)
    }

    fun putPage(row: PageRow) {
        // pages of an unknown attempt are not kept
        if (!attempts.containsKey(row.attemptId)) return
        // array sized to the attempt's page count, but no smaller than the given index
        val need = Math.max(attempts[row.attemptId]?.pageCount ?: 0, row.idx + 1)
        var arr = pagesByAttempt[row.attemptId]
        // The array grows to max(pageCount, idx + 1). Example: pageCount 20 and idx 24 give 25
        // slots, and existing pages are copied over.
        if (arr == null || arr.size < need) {
            arr = arrayOfNulls<PageRow>(need)
            pagesByAttempt[row.attemptId]?.copyInto(arr)
            pagesByAttempt[row.attemptId] = arr
        }
        // A negative idx is not guarded and throws here.
        arr[row.idx] = row
    }

    fun removePages(attemptId: String) {
        pagesByAttempt.remove(attemptId)
    }

    /** Full (re)load of the mirror through [EngineReader]. */
    fun load(reader: EngineReader) {
        // Everything is cleared first so a reload keeps nothing from the previous one.
        meta.clear(); jobs.clear(); chaptersBySeries.clear()
        sortedChapters.clear(); attempts.clear(); pagesByAttempt.clear()
        tombstones.clear(); seriesSources.clear(); subscriptions.clear()
        // Only these meta keys are mirrored; others stay in storage only.
        for (key in listOf(
            "active_owner",
            "paused_all",
            "last_run_started_at",
            "last_user_intent_at",
            "run_heartbeat_at",
            "last_outcome",
            "source_mode",
            "last_commit_seq",
        )) reader.meta(key)?.let { meta[key] = it }
        for (j in reader.jobs()) {
            jobs[j.key] = j
            // Tombstones and series sources are loaded only for series that have a job row.
            reader.tombstone(j.owner, j.seriesId)?.let { tombstones[j.key] = it }
            seriesSources[j.key] = reader.seriesSources(j.owner, j.seriesId)
        }
        // subscriptions of the active owner only
        activeOwner?.let { o -> reader.subscriptions(o) }?.forEach { subscriptions[SeriesKey(it.owner, it.seriesId)] = it }
        // putChapter is used rather than a direct insert, so the sorted cache is reset per series.
        reader.allChapters().forEach(::putChapter)
        for (a in reader.attempts()) if (a.state.live) {
            // The attempt must be in the map before its pages, because putPage drops pages of
            // unknown attempts.
            attempts[a.attemptId] = a
            reader.pages(a.attemptId).forEach(::putPage)
        }
        // Takes the larger of the table maximum and the stored value. Example: table max 12 and
        // meta 40 give 40. A missing or non-numeric meta value counts as 0.
        lastCommitSeq = Math.max(reader.maxCommitSeq(), meta["last_commit_seq"]?.toLongOrNull() ?: 0L)
    }
}
