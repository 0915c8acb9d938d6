package local.mornimane.manhwavault.offline.engine

import java.io.File

/** Cleans up the release dir after a chapter commit. */
internal suspend fun commitChapterCleanup(
    current: AttemptRow?,
    currentJob: JobRow?,
    journal: CommitJournal,
    releaseDir: File,
    staging: File,
    key: SeriesKey,
    job: JobRow,
) {
    // A missing or non-live attempt, or a live one whose job is absent or not active, has its
    // release dir deleted instead of parked.
    when {
        current != null && current.state.live -> when {
            // The attempt is still live and its job active: park the
            // release dir back into staging.
            currentJob?.state == JobState.ACTIVE ->
                journal.files.move(releaseDir, staging)
            else -> journal.files.deleteRecursively(releaseDir)
        }
        else -> journal.files.deleteRecursively(releaseDir)
    }
    // The series was deleted meanwhile: remove its whole dir.
    if (key in journal.core.deletedSeries) journal.files.deleteRecursively(journal.core.seriesDir(currentJob ?: job))
}
