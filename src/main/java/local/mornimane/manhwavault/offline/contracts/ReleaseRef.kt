package local.mornimane.manhwavault.offline.contracts

/**
 * One release of a chapter: the release's own chapter id and the source that serves it.
 */
data class ReleaseRef(val chapterId: Long, val source: String)
