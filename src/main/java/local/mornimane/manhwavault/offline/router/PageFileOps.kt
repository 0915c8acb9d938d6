package local.mornimane.manhwavault.offline.router

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Seam over the durable page write. */
interface PageFileOps {
    /** Open [file] for write, creating parent dirs. */
    fun open(file: File): FileOutputStream
    /** Flush and force the bytes to the storage device. */
    fun sync(stream: FileOutputStream)
    /** Promote [from] to [to], replacing an existing [to]; throws [IOException] on failure. */
    @Throws(IOException::class)
    fun move(from: File, to: File)
    /** Delete a file iff it exists. */
    fun delete(file: File)

    object Default : PageFileOps {
        override fun open(file: File): FileOutputStream {
            // The mkdirs result is ignored; a missing parent shows up as FileNotFoundException
            // from the constructor.
            file.parentFile?.mkdirs(); return FileOutputStream(file)
        }
        override fun sync(stream: FileOutputStream) { stream.flush(); stream.fd.sync() }
        @Throws(IOException::class)
        override fun move(from: File, to: File) {
            // File.renameTo can fail on some platforms when the target exists.
            if (from.renameTo(to)) return
            // If the retry fails, the target is already deleted and from remains.
            if (to.exists() && to.delete() && from.renameTo(to)) return
            throw IOException("rename ${from.name} to ${to.name} failed")
        }
        override fun delete(file: File) { if (file.exists()) file.delete() }
    }
}
