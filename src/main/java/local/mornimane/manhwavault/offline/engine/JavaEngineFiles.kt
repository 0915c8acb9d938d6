/*
 * Implements EngineFiles on java.io.File; failures come back as false or, for move, an
 * IOException.
 */
package local.mornimane.manhwavault.offline.engine

import java.io.File
import java.io.FileInputStream
import java.io.IOException

object JavaEngineFiles : EngineFiles {
    /**
     * Missing os.name counts as non-Windows, skipping move's delete-and-retry.
     */
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    override fun exists(file: File) = file.exists()
    override fun isDirectory(file: File) = file.isDirectory
    /**
     * Directories and missing paths both report -1.
     */
    override fun length(file: File): Long = if (file.isFile) file.length() else -1L

    /**
     * A null listFiles result yields an empty list; name order keeps listings stable.
     */
    override fun list(dir: File): List<File> =
        (dir.listFiles()?.sortedBy { it.name } ?: emptyList())

    override fun mkdirs(dir: File) = dir.isDirectory || dir.mkdirs()

    override fun move(from: File, to: File) {
        if (from.renameTo(to)) return
        // Windows does not overwrite -> delete the target and retry.
        if (windows && from.isFile && to.isFile && to.delete() && from.renameTo(to)) return
        throw IOException("rename failed: ${from.name} -> ${to.name}")
    }

    /**
     * Already-absent files count as deleted, so repeated calls succeed.
     */
    override fun delete(file: File) = !file.exists() || file.delete()
    override fun deleteRecursively(file: File) = !file.exists() || file.deleteRecursively()

    override fun readPrefix(file: File, maxBytes: Int): ByteArray =
        FileInputStream(file).use { input ->
            val buf = ByteArray(maxBytes.coerceAtLeast(0))
            var read = 0
            // read may return short counts, so loop until the buffer fills or the stream ends.
            while (read < buf.size) {
                val n = input.read(buf, read, buf.size - read)
                if (n < 0) break
                read += n
            }
            if (read == buf.size) buf else buf.copyOf(read)
        }
}
