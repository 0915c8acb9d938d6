/*
 * Inputs for opening a chapter in the reader; preferRelease and maxSelectMs may be null.
 */
package local.mornimane.manhwavault.offline.router

data class ReaderOpenParams(
    val owner: String,
    val seriesId: Long,
    val chapterId: Long,
    val preferRelease: Long?,
    val excludeReleases: Set<Long>,
    val maxSelectMs: Long?,
)
