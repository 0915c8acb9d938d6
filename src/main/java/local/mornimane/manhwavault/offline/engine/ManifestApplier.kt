/*
 * Merges a server manifest for one series into a job's chapter rows without writing anything. The
 * series and chapter JSON are parsed and checked, and the chapter entries are deduplicated into
 * range items. ChapterRange.select then picks the chapters and their order. Each selected chapter
 * is either built fresh or folded into its existing row with a recomputed state, and existing
 * unfinished rows outside the selection are skipped. The result bundles the updated job, the rows,
 * the keys moved to skipped or committed, and a series payload in selection order.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.ManifestChapter
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ServerManifest

/**
 * Applies a server manifest for one series under one job.
 *
 * Pure: it computes the updated job, the desired chapter rows, the keys of chapters that were
 * skipped or committed, and the series payload; the caller persists them.
 */
object ManifestApplier {

    /**
     * Result of apply. The selection fields and isFavorite duplicate what is also written into
     * payload, so callers can read them without parsing JSON.
     */
    class Application(
        val job: JobRow,                    // updated job
        val chapters: List<ChapterRow>,     // desired chapter rows (merged with existing)
        val skipped: List<ChapterKey>,      // unfinished rows that were skipped or committed
        val selectedIds: List<Long>,
        val availableTotal: Int,
        val startChapterId: Long?,
        val isFavorite: Boolean,
        val payload: JsonObject,
    )

    /**
     * Each row is rebuilt from scratch or copied from existing with generation, ord and updatedAt
     * refreshed. No input list is changed.
     */
    fun apply(
        job: JobRow,
        manifest: ServerManifest,
        existing: List<ChapterRow>,
        nowMs: Long,
        policy: OfflinePolicy,
    ): Application {
        /**
         * A parse failure and valid JSON that is not an object both end in
         * ManifestFormatException, so callers see one error type.
         */
        val seriesObj = try {
            EngineJson.asObject(MiniJson.parse(manifest.seriesJson))
        } catch (e: IllegalArgumentException) {
            null
        } ?: throw ManifestFormatException("series is not an object")
        /**
         * Same rule as for the series: unparseable text or a non-array both throw.
         */
        val chapterArr = try {
            (MiniJson.parse(manifest.chaptersJson) as? JsonArray)?.items
        } catch (e: IllegalArgumentException) {
            null
        } ?: throw ManifestFormatException("chapters is not an array")

        // Server chapter payloads keyed by host id + the range items (first id wins on dups).
        val chapterPayloadById = LinkedHashMap<Long, JsonValue>()
        val items = mutableListOf<ChapterRange.Item>()
        /**
         * Entries that are not objects or lack a numeric id are dropped silently. A repeated id
         * keeps its first payload and item, so later duplicates never reach the selection.
         */
        for (el in chapterArr) {
            val o = EngineJson.asObject(el) ?: continue
            val id = EngineJson.asLong(o["id"]) ?: continue
            if (id in chapterPayloadById) continue
            chapterPayloadById[id] = el
            // chapter_number may arrive as a string or a number; a number keeps its raw text, so a
            // value like "10.5" is not reformatted.
            items += ChapterRange.Item(
                id = id,
                chapterNumber = (o["chapter_number"] as? JsonString)?.value
                    ?: (o["chapter_number"] as? JsonNumber)?.raw,
                publishedAt = EngineJson.asString(o["published_at"]),
            )
        }

        /**
         * The selection decides both which chapters take part and their order. The index of each
         * id becomes the row's ord.
         */
        val sel = ChapterRange.select(items, job.startChapterId, job.scope, policy.engine.sampleChapters)
        val manifestById = manifest.chapters.associateBy { it.id }
        /**
         * Maps each selected id to its position. The map keeps selection order, which the loop
         * below depends on.
         */
        val selectedSet = sel.chapterIds.withIndex().associate { (i, id) -> id to i }
        val existingById = existing.associateBy { it.chapterId }
        val onlyChapters = job.onlyChapterIds

        val desired = mutableListOf<ChapterRow>()
        val skipped = mutableListOf<ChapterKey>()

        for ((id, index) in selectedSet) {
            val mc = manifestById[id]
            val cp = EngineJson.asObject(chapterPayloadById[id])
            val desiredReleases = mc?.variants ?: emptyList()
            val chapterKey = mc?.chapterKey ?: EngineJson.asString(cp?.get("chapter_key"))
            // Typed manifest values win over the raw chapter JSON. A chapter with neither gets
            // page count 0, which triggers the fallback below.
            val pageCount = mc?.pageCount ?: EngineJson.asLong(cp?.get("page_count"))?.toInt() ?: 0
            val prev = existingById[id]

            // Without a page count, fall back to the stored pages, the previous estimate, then the policy default.
            var estPages = when {
                // Example: a page count of 0 with 12 stored pages gives 12. With no stored pages
                // but a previous estimate of 30, it gives 30.
                pageCount > 0 -> pageCount
                (prev?.existing?.pages?.size ?: 0) > 0 -> prev?.existing?.pages?.size ?: 0
                (prev?.estPages ?: 0) > 0 -> prev!!.estPages
                else -> policy.selection.defaultEstPages
            }

            // A subset job only runs the chosen chapters; the others are skipped.
            val subsetExcluded = onlyChapters != null && id !in onlyChapters

            if (prev == null) {
                // A chapter the job already lists as done starts COMMITTED and is marked done
                // before the engine, even when the subset excludes it.
                val alreadyDone = id in job.knownDone
                desired += ChapterRow(
                    job.owner, job.seriesId, id,
                    job.generation, index, chapterKey,
                    estPages,
                    desiredReleases, emptyList(),
                    emptySet(), emptySet(),
                    when {
                        alreadyDone -> ChapterState.COMMITTED
                        subsetExcluded -> ChapterState.SKIPPED
                        else -> ChapterState.PENDING
                    },
                    null, 0, 0, 0L, null,
                    null, null, null, null, null,
                    nowMs, 0, 0,
                    emptySet(), alreadyDone,
                )
                continue
            }

            // Previously known releases come first, then new server variants. Equal refs appear
            // once.
            val mergedReleases = mergeReleases(prev.knownReleases, desiredReleases)
            // Unfinished chapters the server already knows as done are committed.
            val confirmedDone = id in job.knownDone &&
                prev.state.unfinished && prev.repair == null
            // Rows under repair are never moved to COMMITTED or SKIPPED here, whatever the job
            // says.
            val excludedUnfinished = !confirmedDone &&
                subsetExcluded && prev.state.unfinished && prev.repair == null
            val newState = when {
                confirmedDone -> ChapterState.COMMITTED
                excludedUnfinished -> ChapterState.SKIPPED
                // A SKIPPED or CANCELLED row that is selected again and not excluded by the subset
                // returns to PENDING. Other states, such as COMMITTED, are kept.
                !subsetExcluded && (prev.state == ChapterState.SKIPPED || prev.state == ChapterState.CANCELLED) ->
                    ChapterState.PENDING // back in range/job: run again
                else -> prev.state
            }
            // Only rows whose state this pass forced to COMMITTED or SKIPPED are reported, not
            // rows already in those states.
            if (confirmedDone || excludedUnfinished) skipped += prev.key
            desired += prev.copy(
                generation = job.generation,
                ord = index,
                chapterKey = chapterKey ?: prev.chapterKey,
                knownReleases = mergedReleases,
                state = newState,
                doneBeforeEngine = confirmedDone || prev.doneBeforeEngine,
                updatedAt = nowMs,
                estPages = if (prev.state == ChapterState.PENDING || newState == ChapterState.PENDING) {
                    // The estimate is refreshed only for rows that were or become PENDING. Rows
                    // already running or finished keep their stored estimate.
                    estPages
                } else {
                    prev.estPages
                },
            )
        }

        // Unfinished rows that fell out of the selection are skipped.
        for (ex in existing) {
            // Rows that are selected, finished, or under repair are left out of desired entirely
            // rather than copied.
            if (ex.chapterId in selectedSet || !ex.state.unfinished || ex.repair != null) continue
            // Int.MAX_VALUE places these rows after every selected row when sorted by ord.
            desired += ex.copy(
                state = ChapterState.SKIPPED,
                ord = Int.MAX_VALUE, updatedAt = nowMs,
            )
            skipped += ex.key
        }

        // Payload chapters follow the selection order.
        val seriesPayload = EngineJson.obj(
            "series" to seriesObj,
            "chapters" to JsonArray(sel.chapterIds.mapNotNull { chapterPayloadById[it] }),
            "availableTotal" to EngineJson.num(sel.availableTotal),
            "startChapterId" to EngineJson.num(sel.startChapterId),
            "checkedAt" to JsonString(EngineJson.isoTime(nowMs)),
            "isFavorite" to EngineJson.bool(manifest.isFavorite),
        )
        /**
         * Clears manifestDue so the applied job does not ask for the manifest again.
         */
        val updatedJob = job.copy(manifestCheckedAt = nowMs, updatedAt = nowMs, manifestDue = false)
        /**
         * The job is returned with manifestCheckedAt and updatedAt set to nowMs.
         */
        return Application(
            job = updatedJob,
            chapters = desired,
            skipped = skipped,
            selectedIds = sel.chapterIds,
            availableTotal = sel.availableTotal,
            startChapterId = sel.startChapterId,
            isFavorite = manifest.isFavorite,
            payload = seriesPayload,
        )
    }

    /**
     * Keeps the first occurrence of each equal ref, in left-then-right order.
     */
    private fun mergeReleases(left: List<ReleaseRef>, right: List<ReleaseRef>): List<ReleaseRef> =
        (left + right).distinct()

    /** Range items of a manifest, first id wins on dups. */
    fun rangeItems(manifest: ServerManifest): List<ChapterRange.Item> {
        // Parses the chapters with the same error rule as apply, for callers that need only the
        // range items.
        val arr = try {
            (MiniJson.parse(manifest.chaptersJson) as? JsonArray)?.items
        } catch (e: IllegalArgumentException) {
            null
        } ?: throw ManifestFormatException("chapters is not an array")
        // distinctBy keeps the first item for each id, matching the duplicate rule in apply.
        return arr.mapNotNull { el ->
            val o = EngineJson.asObject(el) ?: return@mapNotNull null
            ChapterRange.Item(
                id = EngineJson.asLong(o["id"]) ?: return@mapNotNull null,
                chapterNumber = (o["chapter_number"] as? JsonString)?.value
                    ?: (o["chapter_number"] as? JsonNumber)?.raw,
                publishedAt = EngineJson.asString(o["published_at"]),
            )
        }.distinctBy { it.id }
    }

    /**
     * As a subclass of IllegalArgumentException, it is also caught by handlers written for that
     * type.
     */
    class ManifestFormatException(message: String) : IllegalArgumentException(message)
}
