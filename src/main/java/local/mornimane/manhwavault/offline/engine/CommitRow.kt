package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.CommitKind

/** One journal entry. */
data class CommitRow(
    val seq: Long,
    val owner: String,
    val seriesId: Long,
    val generation: Long,
    val kind: CommitKind,
    val payloadJson: String,
    val superseded: List<String>,
    val createdAt: Long,
    val ackedAt: Long?,
    val deletesDone: Boolean,
    val chapterId: Long?,
)
