package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.ReleaseRef

/**
 * The chapter row: one chapter job tracked by the engine.
 */
data class ChapterRow(
    val owner: String,
    val seriesId: Long,
    val chapterId: Long,
    val generation: Long,
    val ord: Int,
    val chapterKey: String?,
    val estPages: Int,
    /** Releases already known for this chapter. */
    val knownReleases: List<ReleaseRef>,
    /** Extra candidate releases for this chapter. */
    val alternatives: List<ReleaseRef>,
    val excludedReleases: Set<Long>,
    val excludedSources: Set<String>,
    val state: ChapterState,
    val nextAttemptAt: Long?,
    val parks: Int,
    val resolves6h: Int,
    val resolvesWindowStart: Long,
    val lastErrorClass: ErrorClass?,
    val lastError: String?,
    val existing: ExistingChapter?,
    val repair: RepairChapter?,
    val winnerAttemptId: String?,
    /** Page URIs of a committed chapter. */
    val committedUris: List<String>?,
    val updatedAt: Long,
    /** Resolve-attempt counter. */
    val resolveTries: Int,
    /** Download-failure counter. */
    val failures: Int,
    /** Release ids this chapter already tried. */
    val triedReleases: Set<Long>,
    val doneBeforeEngine: Boolean,
) {
    /**
     * Built anew on each read from owner, series and chapter id only; generation and state are
     * left out, so rows for one chapter in different generations share a key.
     */
    val key: ChapterKey get() = ChapterKey(owner, seriesId, chapterId)
    /**
     * Leaves out chapterId, so every chapter row of one series under one owner maps to the same
     * series key.
     */
    val seriesKey: SeriesKey get() = SeriesKey(owner, seriesId)
}
