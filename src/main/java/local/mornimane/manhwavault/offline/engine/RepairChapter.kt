package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.ReleaseRef

/** Local files of a chapter, with their page indexes and release. */
data class RepairChapter(
    val pageIndexes: List<Int>,
    val fileUris: List<String>,
    val release: ReleaseRef,
)
