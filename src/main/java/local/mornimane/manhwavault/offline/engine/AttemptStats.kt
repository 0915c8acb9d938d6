/*
 * Keeps in-memory per-attempt counters keyed by attempt id: stall timestamps pruned by age, and
 * unexpected-cancel counts; forget clears both.
 */
package local.mornimane.manhwavault.offline.engine

import java.util.HashMap

/** In-memory per-attempt engine counters. */
class AttemptStats {
    /**
     * Pruning from the front assumes stalls are recorded with nondecreasing nowMs.
     */
    private val stalls = HashMap<String, ArrayDeque<Long>>()
    private val unexpectedCancels = HashMap<String, Int>()

    fun recordStall(attemptId: String, nowMs: Long) {
        stalls.getOrPut(attemptId) { ArrayDeque() }.addLast(nowMs)
    }

    /** Drops stalls recorded before [sinceMs] and returns how many remain. */
    fun stallsSince(attemptId: String, sinceMs: Long): Int {
        val q = stalls[attemptId] ?: return 0
        // For example, [100, 250, 400] with sinceMs 250 drops 100 and returns 2.
        while (q.isNotEmpty() && q.first() < sinceMs) q.removeFirst()
        return q.size
    }

    fun forget(attemptId: String) {
        stalls.remove(attemptId)
        unexpectedCancels.remove(attemptId)
    }

    /**
     * Increments and returns the new count, so an id's first cancel returns 1.
     */
    fun unexpectedCancel(attemptId: String): Int {
        val n = (unexpectedCancels[attemptId] ?: 0) + 1
        unexpectedCancels[attemptId] = n
        return n
    }

    fun clearUnexpectedCancels(attemptId: String) {
        unexpectedCancels.remove(attemptId)
    }
}
