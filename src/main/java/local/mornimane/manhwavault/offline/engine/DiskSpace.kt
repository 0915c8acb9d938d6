package local.mornimane.manhwavault.offline.engine

import java.io.File

/** Abfrage des freien und des gesamten Speichers fuer ein Verzeichnis. */
interface DiskSpace {
    /**
     * A RuntimeException thrown here makes DiskGuard treat space as unlimited.
     */
    fun availableBytes(dir: File): Long
    fun totalBytes(dir: File): Long
}
