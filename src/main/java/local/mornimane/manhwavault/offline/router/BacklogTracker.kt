/*
 * Keeps page and byte backlog counts per family and per lane, changed by signed deltas. The READ
 * lane is left out of the download totals.
 */
package local.mornimane.manhwavault.offline.router

import kotlin.math.max
import local.mornimane.manhwavault.offline.contracts.Lane

class BacklogTracker {
    private val lock = Any()
    private val pages = HashMap<String, IntArray>()
    private val bytes = HashMap<String, LongArray>()

    fun report(family: String, lane: Lane, deltaPages: Int, deltaBytes: Long) {
        synchronized(lock) {
            val pageRow = pages.getOrPut(family) { IntArray(Lane.entries.size) }
            val byteRow = bytes.getOrPut(family) { LongArray(Lane.entries.size) }
            // Counts clamp at zero, so 3 pages plus a delta of -5 gives 0, not -2.
            pageRow[lane.ordinal] = max(0, pageRow[lane.ordinal] + deltaPages)
            byteRow[lane.ordinal] = max(0L, byteRow[lane.ordinal] + deltaBytes)
            // Both rows are removed together once they are all zero, so families() lists only
            // families that still have backlog.
            if (pageRow.all { it == 0 } && byteRow.all { it == 0L }) {
                pages.remove(family)
                bytes.remove(family)
            }
        }
    }

    fun downloadPages(family: String): Int = synchronized(lock) {
        val row = pages[family] ?: return@synchronized 0
        // Sums every lane except READ.
        Lane.entries.filter { it != Lane.READ }.sumOf { row[it.ordinal] }
    }

    fun downloadBytes(family: String): Long = synchronized(lock) {
        val row = bytes[family] ?: return@synchronized 0L
        Lane.entries.filter { it != Lane.READ }.sumOf { row[it.ordinal] }
    }

    fun families(): Set<String> = synchronized(lock) { pages.keys.toSet() }
}
