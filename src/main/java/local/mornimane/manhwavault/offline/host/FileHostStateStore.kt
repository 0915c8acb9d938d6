package local.mornimane.manhwavault.offline.host

import java.io.File
import java.io.IOException

/**
 * [HostStateStore] over one small JSON file held in memory. The file is read
 * once on first access and kept current in a field after every change, so
 * reads never touch the disk again. Unparseable content falls back to the
 * default state instead of a crash. All access is synchronized.
 */
class FileHostStateStore(private val file: File) : HostStateStore {

    /**
     * Null means not yet loaded. The loaded result is cached even when it is the default, so a
     * missing or unreadable file is read only once.
     */
    private var cached: HostState? = null

    @Synchronized
    override fun read(): HostState = cached ?: load().also { cached = it }

    // The file is rewritten only on a real change — an unchanged mapping
    // costs no I/O at all.
    @Synchronized
    override fun update(transform: (HostState) -> HostState): HostState =
        transform(read()).also {
            if (it != cached) {
                cached = it
                write(it)
            }
        }

    private fun load(): HostState {
        // A missing file is the normal first start and gives the defaults without a warning.
        if (!file.isFile) return HostState()
        return try {
            HostStateCodec.decode(file.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            HostLog.w("Host state unreadable; starting from defaults", e)
            HostState()
        }
    }

    private fun write(state: HostState) {
        try {
            // Write to a temporary file and rename it over the state file,
            // so a crash mid-write leaves the previous state file intact.
            file.parentFile?.mkdirs()
            // The temporary file sits in the same directory, so the rename never has to cross file
            // systems.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(HostStateCodec.encode(state), Charsets.UTF_8)
            // Deleting and retrying covers a rename that will not replace an existing file.
            // Between the delete and the retry, only the .tmp file holds the state.
            if (!tmp.renameTo(file)) {
                file.delete()
                if (!tmp.renameTo(file)) throw IOException("rename failed")
            }
        } catch (e: Exception) {
            // A state write failure must not break the caller — the in-memory
            // state stays current, and the next successful write stores it.
            HostLog.w("Host state write failed", e)
        }
    }

    companion object {
        const val FILE_NAME = "host-state.v1.json"
    }
}
