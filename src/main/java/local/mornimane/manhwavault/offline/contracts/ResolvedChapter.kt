/*
 * Immutable record of one resolved chapter: the chosen release, page strings, nullable page
 * dimensions, request headers, alternative releases and timing in milliseconds.
 */
package local.mornimane.manhwavault.offline.contracts

data class ResolvedChapter(
    val requestedChapterId: Long,
    val release: ReleaseRef,
    val pages: List<String>,
    val dimensions: List<PageDim?>,
    val headers: Map<String, String>,
    val alternatives: List<ReleaseRef>,
    val expiresAtMs: Long?,
    val resolvedAtMs: Long,
    val selectedBy: String,
    val features: Set<String>,
)
