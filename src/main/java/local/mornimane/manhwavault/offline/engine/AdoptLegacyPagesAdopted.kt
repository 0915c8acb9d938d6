package local.mornimane.manhwavault.offline.engine

import java.io.File

import local.mornimane.manhwavault.offline.contracts.OfflineLayout

/**
 * Fase de adopción: recorre las páginas de `existing` y descarta las que quedan fuera del conteo
 * esperado, las vacías, las que no están estrictamente dentro de `seriesDir`, las que están bajo
 * `.staging`, las que no alcanzan el tamaño mínimo y las que no se reconocen como imagen. Las demás
 * se mueven a `staging` y se emite una [PageRow] `STORED` por cada página adoptada.
 */
internal fun adoptLegacyPagesAdopted(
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
        // Un índice más allá del conteo esperado o una URI vacía se descarta.
        if (index >= attempt.pageCount || rawUri.isEmpty()) return@forEachIndexed
        // URI no convertible a archivo o fuera de la serie → se descarta.
        val stored = EngineUris.toFile(rawUri) ?: return@forEachIndexed
        if (!EngineUris.isStrictlyInside(stored, seriesDir)) return@forEachIndexed
        // Un archivo bajo `.staging` no es una página adoptable.
        if (stored.path.contains(".staging")) return@forEachIndexed
        // Tamaño mínimo configurable.
        val length = executor.core.files.length(stored)
        if (length < executor.policy.transfer.minImageBytes) return@forEachIndexed
        // Validación de bytes: lo que no se reconoce como imagen se descarta en vez de adoptarse.
        val sniffed = LocalImageProbe.probe(
            executor.core.files.readPrefix(stored, executor.policy.transfer.sniffPrefixBytes.toInt()),
        ) ?: return@forEachIndexed
        // The extension comes from the sniffed bytes, not the old file name, so a mislabeled file
        // takes its detected type.
        val ext = sniffed.extension
        val pageStem = OfflineLayout.pageFileStem(index)
        val fileName = "$pageStem.$ext"
        val dest = File(staging, fileName)
        // Mueve la página a staging.
        executor.core.files.move(stored, dest)
        // This checkpoint runs after the move but before the row is added, so a stop here leaves a
        // staged file without a row.
        executor.core.checkpoints.at("adopt.after-rename")
        adopted += PageRow(attempt.attemptId, index, PageState.STORED, fileName, length, sniffed.width, sniffed.height, 0)
    }
    return adopted
}
