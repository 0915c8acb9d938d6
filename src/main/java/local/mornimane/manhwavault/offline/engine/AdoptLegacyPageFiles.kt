package local.mornimane.manhwavault.offline.engine

import java.io.File

import local.mornimane.manhwavault.offline.contracts.OfflineLayout

/**
 * Adoption pass: walks the pages of `existing` and skips those beyond the expected count, empty
 * ones, those not strictly inside `seriesDir`, those under `.staging`, those below the minimum
 * size and those not recognised as an image. The rest are moved to `staging`, and a `STORED`
 * [PageRow] is emitted for each adopted page.
 */
internal fun adoptLegacyPageFiles(
    existing: ExistingChapter,
    attempt: AttemptRow,
    seriesDir: java.io.File,
    executor: AttemptExecutor,
    staging: java.io.File,
): ArrayList<PageRow> {
    val adopted = ArrayList<PageRow>()
    // Indices keep their position in the existing list, so skipped pages leave gaps instead of
    // shifting later pages down.
    existing.pages.forEachIndexed { index, rawUri ->
        // An index beyond the expected count or an empty URI is skipped.
        if (index >= attempt.pageCount || rawUri.isEmpty()) return@forEachIndexed
        // A URI that is not a file or lies outside the series is skipped.
        val stored = EngineUris.toFile(rawUri) ?: return@forEachIndexed
        if (!EngineUris.isStrictlyInside(stored, seriesDir)) return@forEachIndexed
        // A file under `.staging` is not an adoptable page.
        if (stored.path.contains(".staging")) return@forEachIndexed
        // Configurable minimum size.
        val length = executor.core.files.length(stored)
        if (length < executor.policy.transfer.minImageBytes) return@forEachIndexed
        // Byte check: anything not recognised as an image is skipped instead of adopted.
        val sniffed = LocalImageProbe.probe(
            executor.core.files.readPrefix(stored, executor.policy.transfer.sniffPrefixBytes.toInt()),
        ) ?: return@forEachIndexed
        // The extension comes from the sniffed bytes, not the old file name, so a mislabeled file
        // takes its detected type.
        val ext = sniffed.extension
        val pageStem = OfflineLayout.pageFileStem(index)
        val fileName = "$pageStem.$ext"
        val dest = File(staging, fileName)
        // Move the page to staging.
        executor.core.files.move(stored, dest)
        // This checkpoint runs after the move but before the row is added, so a stop here leaves a
        // staged file without a row.
        executor.core.checkpoints.at("adopt.after-rename")
        adopted += PageRow(attempt.attemptId, index, PageState.STORED, fileName, length, sniffed.width, sniffed.height, 0)
    }
    return adopted
}
