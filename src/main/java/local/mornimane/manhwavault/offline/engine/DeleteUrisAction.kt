package local.mornimane.manhwavault.offline.engine

import java.io.File

import local.mornimane.manhwavault.offline.contracts.OfflineLayout

/**
 * Deletes the files behind [uris] that are deletable under [root] and not
 * protected, then removes release dirs left empty.
 */
internal fun deleteUrisAction(
    uris: List<String>,
    journal: CommitJournal,
    root: File,
    protection: CommitJournal.Protection,
) {
    uris.forEach { uri ->
        val file = EngineUris.toFile(uri)
        // Skip files outside the root or still protected.
        if (file == null || !journal.deletable(root, file) || protection.covers(file)) return@forEach
        // The checkpoint fires after the guards, so skipped URIs never reach it.
        journal.core.checkpoints.at("ack.mid-delete")
        journal.files.deleteRecursively(file)
        // The parent is removed only when its name parses as a release dir and nothing is left in
        // it.
        val release = file.parentFile
        if (release != null &&
            OfflineLayout.parseReleaseDirName(release.name) != null &&
            journal.files.list(release).isEmpty()
        ) {
            journal.files.delete(release)
        }
    }
}
