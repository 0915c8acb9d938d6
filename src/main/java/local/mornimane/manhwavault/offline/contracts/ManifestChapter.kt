package local.mornimane.manhwavault.offline.contracts

/**
 * One chapter of a server manifest with the releases it can be fetched from.
 */
data class ManifestChapter(
    val id: Long,
    val chapterKey: String,
    val number: Int,
    val pageCount: Int,
    val variants: List<ReleaseRef>,
)
