/*
 * Holds one fetch attempt for a chapter: its source pages, progress counters and lifecycle state.
 * Every field is a val, so changing a row means building a new one, for example with the generated
 * copy.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.PageDim
import local.mornimane.manhwavault.offline.contracts.ReleaseRef

/** One fetch attempt. */
data class AttemptRow(
    val attemptId: String,
    val owner: String,
    val seriesId: Long,
    val chapterId: Long,
    val role: AttemptRole,
    val release: ReleaseRef,
    val family: String,
    val pageCount: Int,
    val urls: List<String>,
    val headers: Map<String, String>,
    val dims: List<PageDim?>,
    val expiresAt: Long?,
    val resolvedAt: Long,
    val stagingPath: String,
    val state: AttemptState,
    val pagesDone: Int,
    val bytesDone: Long,
    val startedAt: Long,
    val lastProgressAt: Long,
    val pausedUntil: Long?,
    val generation: Long,
    val peerAttemptId: String?,
    val tokenRetry: Boolean,
    val selectedBy: String,
) {
    /**
     * Built fresh on each access from owner, seriesId and chapterId, so it tracks those values and
     * takes no part in equals or copy.
     */
    val chapterKey get() = ChapterKey(owner, seriesId, chapterId)
}
