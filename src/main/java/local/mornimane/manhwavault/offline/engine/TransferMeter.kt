package local.mornimane.manhwavault.offline.engine

import kotlin.collections.ArrayDeque

/**
 * Byte-based transfer accounting:
 *
 * - an **EWMA of completed-page sizes** (α=0.2 by default), seeded with `defaultPageBytes`;
 * - a **sliding byte-rate window** (~5 s).
 */
class TransferMeter(
    private val defaultPageBytes: Long,
    private val alpha: Double = 0.2,
) {
    private val window = ArrayDeque<Pair<Long, Long>>() // elapsedMs to bytes
    var ewmaPageBytes: Double = defaultPageBytes.toDouble()
        private set

    /** Record a transfer of `bytes` completed at time `elapsedMs`. */
    fun record(bytes: Long, elapsedMs: Long) {
        // Non-positive sizes leave the average unchanged but still enter the window.
        if (bytes > 0) ewmaPageBytes = alpha * bytes + (1 - alpha) * ewmaPageBytes
        window.addLast(elapsedMs to bytes)
        trim(elapsedMs)
    }

    /** Download speed in bytes/s averaged over the sliding window. */
    fun bytesPerSec(elapsedMs: Long): Long {
        trim(elapsedMs)
        var sum = 0L
        for ((_, b) in window) sum += b
        // Divides by the full 5 s whatever span the window covers: 1_000_000 bytes in the first
        // second gives 200_000 B/s.
        return sum / (WINDOW_MS / 1000)
    }

    private fun trim(elapsedMs: Long) {
        // Entries exactly 5 s old are kept.
        while (window.isNotEmpty() && window.first().first < elapsedMs - WINDOW_MS) window.removeFirst()
    }

    companion object {
        private const val WINDOW_MS = 5_000L
    }
}
