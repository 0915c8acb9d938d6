package local.mornimane.manhwavault.offline.engine

import java.io.File

/** Keeps only pages whose staged file is missing/wrong-size on disk. */
internal fun brokenPagesFilter(
    stored: List<PageRow>,
    journal: CommitJournal,
    staging: File,
): List<PageRow> {
    // A page with no file name counts as broken, as does any length mismatch.
    return stored.filter { row ->
        row.fileName == null || journal.files.length(File(staging, row.fileName)) != row.bytes
    }
}
