/*
 * Gathers one chapter's inputs for picking a source: its identity, lane and mode, known releases,
 * server ordering, an optional primary source, exclusion sets and a page estimate.
 */
package local.mornimane.manhwavault.offline.contracts

data class SeriesSourceContext(
    val owner: String,
    val seriesId: Long,
    val chapterId: Long,
    val lane: Lane,
    val mode: SourceMode,
    val knownReleases: List<ReleaseRef>,
    val serverOrder: List<String>,
    val primarySource: String?,
    val excludedReleases: Set<Long>,
    val excludedSources: Set<String>,
    val estPages: Int,
)
