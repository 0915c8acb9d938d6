package local.mornimane.manhwavault.offline.notify

/**
 * Allows at most one post per [minIntervalMs].
 */
class NotificationThrottle(private val minIntervalMs: Long) {
    private var lastPostAtMs: Long? = null

    /** The delay still owed before posting, or 0 if it may post now. */
    @Synchronized
    fun offer(nowMs: Long): Long {
        val last = lastPostAtMs
        // With a 1000 ms interval, a last post at 5000 and now 5300, returns 700. A refused offer
        // keeps the last post time.
        if (last != null && nowMs - last < minIntervalMs) return minIntervalMs - (nowMs - last)
        lastPostAtMs = nowMs
        return 0
    }

    @Synchronized
    fun reset() {
        // The next offer posts at once.
        lastPostAtMs = null
    }
}
