/*
 * Carries a chapter's optionally resolved source and id, its page strings and excluded sources.
 */
package local.mornimane.manhwavault.offline.engine

data class ExistingChapter(
    val resolvedSource: String?,
    val resolvedChapterId: Long?,
    val pages: List<String>,
    val sourceExclusions: List<String>,
)
