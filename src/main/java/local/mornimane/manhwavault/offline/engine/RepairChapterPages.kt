package local.mornimane.manhwavault.offline.engine

import java.io.File
import kotlin.jvm.internal.Ref

/** Moves staged repair pages onto their target files inside the series dir. */
internal fun repairChapterPages(
    repair: RepairChapter,
    pages: Map<Int, PageRow>,
    staging: File,
    seriesDir: File,
    journal: CommitJournal,
    broken: ArrayList<PageRow>,
    delta: Ref.LongRef,
) {
    // fileUris pairs with pageIndexes by position; indexes with no page row are skipped.
    repair.pageIndexes.forEachIndexed { i, pageIdx ->
        val row = pages[pageIdx] ?: return@forEachIndexed
        val staged = File(staging, row.fileName ?: "")
        val target = EngineUris.toFile(repair.fileUris[i])
        // Targets that fail to parse or lie outside seriesDir are skipped, not marked broken.
        if (target == null || !EngineUris.isStrictlyInside(target, seriesDir)) return@forEachIndexed
        when {
            // Staged page is complete: move it over the target.
            journal.files.length(staged) == row.bytes -> {
                // A negative length counts as 0, so a 500-byte page over a missing target adds
                // 500.
                val replaced = journal.files.length(target).coerceAtLeast(0)
                journal.files.mkdirs(target.parentFile!!)
                journal.files.move(staged, target)
                journal.core.checkpoints.at("repair.after-rename")
                delta.element += row.bytes - replaced
            }
            // Target already holds a complete page.
            journal.files.length(target) == row.bytes -> Unit
            else -> broken += row
        }
    }
}
