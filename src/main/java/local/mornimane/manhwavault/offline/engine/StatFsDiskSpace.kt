/*
 * Reports the free and total bytes of the filesystem holding a directory, building a fresh StatFs
 * on each call.
 */
package local.mornimane.manhwavault.offline.engine

import android.os.StatFs
import java.io.File

/** StatFs-backed [local.mornimane.manhwavault.offline.engine.DiskSpace] for the live host. */
object StatFsDiskSpace : DiskSpace {
    override fun availableBytes(dir: File): Long = StatFs(dir.path).availableBytes
    override fun totalBytes(dir: File): Long = StatFs(dir.path).totalBytes
}
