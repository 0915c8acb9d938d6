/*
 * Immutable view of one reader session: its series, resolved chapter and slot views.
 */
package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ResolvedChapter

data class ReaderSessionView(
    val sessionId: String,
    val seriesId: Long,
    val chapter: ResolvedChapter,
    val slots: List<ReaderSlotView>,
)
