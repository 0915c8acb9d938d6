/*
 * One row pairing an owner's series with a source, its rank and counts.
 */
package local.mornimane.manhwavault.offline.engine

data class SeriesSourceRow(
    val owner: String,
    val seriesId: Long,
    val source: String,
    val serverRank: Int,
    val lastSeenAt: Long,
    val commits: Int,
    val failures: Int,
)
