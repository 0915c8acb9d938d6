package local.mornimane.manhwavault.offline.router

import java.io.File
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Cache of the remote pages of *opened* chapters.
 *
 * It enforces **two independent limits**:
 * - cleanup by **age**;
 * - cleanup by **size** (LRU ceiling).
 *
 * **Pinned entries** are **never** evicted.
 */
class ReaderCache(
    private val cacheDir: File,
    private val policy: OfflinePolicy,
    private val clock: Clock,
    private val logger: RouterLogger = RouterLogger.NONE,
) {

    private class Entry(var bytes: Long, var usedAtMs: Long)

    private val lock = Any()
    private val entries = HashMap<String, Entry>()      // folder path -> entry
    private val pins = HashMap<String, Int>()           // folder path -> pin count
    private var totalBytes = 0L

    fun rootDir(): File = File(cacheDir, OfflineLayout.READER_CACHE_DIR)

    fun chapterDir(owner: String, chapterId: Long, releaseChapterId: Long): File =
        OfflineLayout.readerCacheChapterDir(cacheDir, owner, chapterId, releaseChapterId)

    /** Stored pages, keyed by 0-based position; empty if the folder is missing. */
    fun storedPages(dir: File): Map<Int, File> {
        val files = dir.listFiles() ?: return emptyMap()
        val found = HashMap<Int, File>()
        for (file in files) {
            val match = PAGE_FILE.matchEntire(file.name) ?: continue
            if (ImageFormat.fromExtension(match.groupValues[2]) == null) continue
            if (file.length() <= 0L) continue
            val index = match.groupValues[1].toInt() - 1
            val previous = found[index]
            // When two files share a number, such as 0003.jpg and 0003.png, the newer one wins.
            // 0000 gives index -1 and is ignored.
            if (index >= 0 && (previous == null || file.lastModified() > previous.lastModified())) {
                found[index] = file
            }
        }
        return found
    }

    /** Pins the folder, so LRU cleanup skips it. */
    fun pin(dir: File) {
        synchronized(lock) {
            val key = dir.path
            pins[key] = (pins[key] ?: 0) + 1
            // Only the first pin or store measures the folder and adds it to the total. Later
            // calls just refresh its last-use time.
            val entry = entries.getOrPut(dir.path) {
                Entry(sizeOf(dir), clock.nowMs()).also { totalBytes += it.bytes }
            }
            entry.usedAtMs = clock.nowMs()
        }
    }

    fun unpin(dir: File) {
        synchronized(lock) {
            val key = dir.path
            val count = (pins[key] ?: 0) - 1
            if (count <= 0) pins.remove(key) else pins[key] = count
        }
        // Eviction runs after the lock is released, because evictIfNeeded takes the lock itself.
        // The folder can be evicted at once.
        evictIfNeeded()
    }

    /** Accounts for a freshly written page. */
    fun onStored(dir: File, bytes: Long) {
        synchronized(lock) {
            val entry = entries.getOrPut(dir.path) { Entry(0, clock.nowMs()) }
            entry.bytes += bytes
            entry.usedAtMs = clock.nowMs()
            totalBytes += bytes
        }
        evictIfNeeded()
    }

    fun totalBytes(): Long = synchronized(lock) { totalBytes }

    /**
     * Deletes expired entries and rebuilds the accounting
     * from the disk. **Never** evicts a pinned entry.
     */
    fun sweep() {
        val now = clock.nowMs()
        val owners = rootDir().listFiles()?.filter { it.isDirectory } ?: return
        synchronized(lock) {
            for (owner in owners) for (chapter in owner.listFiles()?.filter { it.isDirectory } ?: emptyList()) {
                // Pinned chapters are neither expired nor re-measured here.
                if (chapter.path in pins) continue
                // The newest file's time counts as last use. An empty folder falls back to its own
                // time.
                val lastUse = chapter.listFiles()?.maxOfOrNull { it.lastModified() } ?: chapter.lastModified()
                if (now - lastUse >= policy.readerCache.maxAgeMs) {
                    chapter.deleteRecursively()
                    totalBytes -= entries.remove(chapter.path)?.bytes ?: 0
                    continue
                }
                val bytes = sizeOf(chapter)
                // Replacing the entry moves the total by the difference only. usedAtMs is reset to
                // the disk time.
                val previous = entries.put(chapter.path, Entry(bytes, lastUse))
                totalBytes += bytes - (previous?.bytes ?: 0)
            }
        }
        evictIfNeeded()
    }

    /** Evicts the least recently used entries while the ceiling is exceeded. */
    fun evictIfNeeded() {
        val toDelete = ArrayList<File>()
        synchronized(lock) {
            if (totalBytes <= policy.readerCache.maxBytes) return
            val victims = entries.entries
                .filter { it.key !in pins }
                .sortedBy { it.value.usedAtMs }
            for ((path, entry) in victims) {
                // Stops as soon as the total is within the ceiling. If every entry is pinned, the
                // total can stay above it.
                if (totalBytes <= policy.readerCache.maxBytes) break
                toDelete.add(File(path))
                totalBytes -= entry.bytes
                entries.remove(path)
            }
        }
        // Each folder is deleted under the lock, and only while no pin or store has taken it again
        // since it was picked.
        for (dir in toDelete) synchronized(lock) {
            if (dir.path in pins || dir.path in entries) return@synchronized
            dir.deleteRecursively()
            logger.info("reader cache evicted ${dir.name}")
        }
    }

    /** Deletes the whole cache of an [owner]. */
    fun clearOwner(owner: String) {
        if (!OfflineLayout.isValidOwner(owner)) return
        val root = File(rootDir(), owner)
        synchronized(lock) {
            // The trailing separator keeps owner "ab" from matching "abc".
            entries.keys.filter { it.startsWith(root.path + File.separator) }
                .forEach { totalBytes -= entries.remove(it)?.bytes ?: 0 }
        }
        root.deleteRecursively()
    }

    /**
     * Only direct files are counted. Subfolders add 0.
     */
    private fun sizeOf(dir: File): Long =
        dir.listFiles()?.sumOf { if (it.isFile) it.length() else 0L } ?: 0L

    companion object {
        private val PAGE_FILE = Regex("""^([0-9]{4,})\.([a-z]+)$""")
    }
}
