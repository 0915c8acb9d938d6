package local.mornimane.manhwavault.offline.engine

import java.io.File

/** Queries the free and total space for a directory. */
interface DiskSpace {
    /**
     * A RuntimeException thrown here makes DiskGuard treat space as unlimited.
     */
    fun availableBytes(dir: File): Long
    fun totalBytes(dir: File): Long
}
