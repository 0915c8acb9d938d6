package local.mornimane.manhwavault.offline.engine

import java.io.File

/** Removes the staging dirs of the given attempts that sit under .staging. */
internal fun deleteStagingAction(
    attempts: Collection<AttemptRow>,
    journal: CommitJournal,
) {
    attempts.forEach { attempt ->
        val dir = File(attempt.stagingPath)
        // Only dirs directly under a .staging dir are removed; others are ignored.
        if (dir.parentFile?.name == ".staging") journal.files.deleteRecursively(dir)
    }
}
