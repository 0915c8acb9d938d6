package local.mornimane.manhwavault.offline.engine

import java.io.File

/**
 * The raw file operations the engine needs that [OfflineLayout] does not own — the test
 * seam for file access.
 */
interface EngineFiles {
    fun mkdirs(dir: File): Boolean
    fun move(from: File, to: File)
    fun delete(file: File): Boolean
    fun deleteRecursively(file: File): Boolean
    fun list(dir: File): List<File>
    fun readPrefix(file: File, maxBytes: Int): ByteArray
    fun exists(file: File): Boolean
    fun isDirectory(file: File): Boolean
    fun length(file: File): Long
}
