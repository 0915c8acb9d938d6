package local.mornimane.manhwavault.offline.router

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.text.Charsets

import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Cheap tail-completeness probes for downloaded page images: checks for the
 * format's end-of-file marker rather than decoding the image.
 */
internal object PageIntegrity {

  /**
   * Whether [tail] (the last bytes of the file) and [head] (its first few
   * bytes) look like a complete image of [format], given the file's real
   * [fileSize]. `AVIF` and `HEIC` always return `true`: no end-marker is
   * checked for them.
   */
  fun tailComplete(
    format: ImageFormat,
    fileSize: Long,
    head: ByteArray,
    tail: ByteArray,
    policy: OfflinePolicy,
  ): Boolean {
    return when (format) {
      ImageFormat.JPEG -> {
        // Only the last tailWindowBytes of the buffer are scanned, so an end marker further from
        // the end is not found.
        val window = tailWindow(fileSize, tail, policy.transfer.tailWindowBytes)
        contains(tail, window.first, window.second, JPEG_EOI)
      }
      ImageFormat.PNG -> {
        val window = tailWindow(fileSize, tail, policy.transfer.tailWindowBytes)
        contains(tail, window.first, window.second, PNG_IEND)
      }
      ImageFormat.GIF -> {
        // GIF has its own window size, separate from the JPEG and PNG one.
        val window = tailWindow(fileSize, tail, policy.transfer.gifTailWindowBytes)
        contains(tail, window.first, window.second, GIF_TRAILER)
      }
      ImageFormat.WEBP -> {
        // The RIFF size field (bytes 4-7, little-endian) declares the total
        // body size excluding the leading 8-byte `RIFF<size>` header, so a
        // complete file is exactly `declaredSize + 8` bytes long.
        if (head.size < 12) false
        else {
          // Each byte is masked with 0xFF before shifting so negative bytes do not sign-extend.
          // Example: bytes 4-7 of 10 00 00 00 give 16, so the file needs at least 24 bytes.
          val declared =
            (head[4].toLong() and 0xFF) or
              ((head[5].toLong() and 0xFF) shl 8) or
              ((head[6].toLong() and 0xFF) shl 16) or
              ((head[7].toLong() and 0xFF) shl 24)
          // Extra trailing bytes still pass; a shorter file fails.
          declared + 8 <= fileSize
        }
      }
      ImageFormat.AVIF, ImageFormat.HEIC -> true
    }
  }

  /**
   * Reads the last `policy.transfer.tailWindowBytes` bytes of [file]
   * (random-access read, the whole file is not loaded).
   */
  fun readTail(
    file: File,
    policy: OfflinePolicy,
  ): ByteArray {
    RandomAccessFile(file, "r").use { raf ->
      val fileSize = raf.length()
      // Capped at the file size, so the seek never goes negative; an empty file gives an empty
      // buffer.
      val windowSize = minOf(fileSize, policy.transfer.tailWindowBytes.toLong()).toInt()
      val buffer = ByteArray(windowSize)
      raf.seek(fileSize - windowSize)
      raf.readFully(buffer)
      return buffer
    }
  }

  /** Reads the first [limit] bytes of [file] (fewer if the file is smaller). */
  @Throws(IOException::class)
  fun readHead(
    file: File,
    limit: Int,
  ): ByteArray {
    FileInputStream(file).use { fis ->
      val buffer = ByteArray(minOf(limit.toLong(), file.length()).toInt())
      var read = 0
      while (read < buffer.size) {
        val n = fis.read(buffer, read, buffer.size - read)
        if (n < 0) break
        read += n
      }
      // If the stream ends before the buffer is full, only the bytes actually read are returned.
      return if (read == buffer.size) buffer else buffer.copyOf(read)
    }
  }

  // Whether [sequence] occurs entirely within `bytes[from, to)`.
  private fun contains(
    bytes: ByteArray,
    from: Int,
    to: Int,
    sequence: ByteArray,
  ): Boolean {
    // If the range is shorter than the sequence, this loop never runs and the result is false.
    for (start in from..(to - sequence.size)) {
      var match = true
      for (i in sequence.indices) {
        if (bytes[start + i] != sequence[i]) {
          match = false
          break
        }
      }
      if (match) return true
    }
    return false
  }

  /**
   * The [from, to) sub-range of a tail-window buffer to scan, anchored to
   * the end of [tail] and no longer than [windowBytes], [fileSize] or the
   * buffer itself.
   */
  private fun tailWindow(
    fileSize: Long,
    tail: ByteArray,
    windowBytes: Long,
  ): Pair<Int, Int> {
    // Example: a 4096-byte tail with a 64-byte window and a large file gives the range [4032,
    // 4096).
    val window = minOf(windowBytes, minOf(fileSize, tail.size.toLong())).toInt()
    return (tail.size - window) to tail.size
  }

  private val JPEG_EOI = byteArrayOf(0xFF.toByte(), 0xD9.toByte())
  /**
   * ISO_8859_1 encodes each character as exactly one byte.
   */
  private val PNG_IEND = "IEND".toByteArray(Charsets.ISO_8859_1)
  private val GIF_TRAILER = byteArrayOf(0x3B.toByte()) // ';'
}
