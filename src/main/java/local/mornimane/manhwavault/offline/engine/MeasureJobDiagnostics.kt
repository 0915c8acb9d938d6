/*
 * Walks each job's series directory and counts the entries under .staging and the .part files
 * directly inside each entry, then records the total file bytes per series id. Results go into
 * refs and a map owned by the caller, so counts gathered before a timeout stay visible to it.
 */
package local.mornimane.manhwavault.offline.engine

import java.io.File
import kotlin.jvm.internal.Ref
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonValue

/** Disk totals and staging/.part counts for the jobs' diagnostics. */
internal fun measureJobDiagnostics(
    jobs: List<JobRow>,
    engine: OfflineEngineImpl,
    stagingDirs: Ref.IntRef,
    partFiles: Ref.IntRef,
    seriesBytes: LinkedHashMap<String, JsonValue>,
) {
    for (row in jobs) {
        val dir = engine.core.seriesDir(row)
        val staging = File(dir, ".staging")
        for (variant in engine.core.files.list(staging)) {
            stagingDirs.element += 1
            // Only direct children of each staging entry are checked for the .part suffix; deeper
            // files are not counted.
            partFiles.element += engine.core.files.list(variant).count { it.name.endsWith(".part") }
        }
        // The byte total walks the whole series directory, staging included.
        seriesBytes[row.seriesId.toString()] = JsonNumber.of(dir.walkTopDown().filter { it.isFile }.sumOf { it.length() })
    }
}
