/*
 * Identifies a chapter by owner, series and chapter id.
 */
package local.mornimane.manhwavault.offline.engine

data class ChapterKey(
    val owner: String,
    val seriesId: Long,
    val chapterId: Long,
) {
    /**
     * Builds a fresh SeriesKey on each read, dropping chapterId.
     */
    val series: SeriesKey get() = SeriesKey(owner, seriesId)
}
