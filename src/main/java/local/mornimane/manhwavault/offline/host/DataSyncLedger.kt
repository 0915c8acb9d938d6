package local.mornimane.manhwavault.offline.host

import kotlin.math.max
import kotlin.math.min
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Accounting for the foreground-service time this host itself spends inside the rolling
 * window that `dataSync` FGS types share.
 *
 * Interval based rather than a single counter, because the window is rolling: old spend
 * leaves the window gradually rather than all at once.
 */
class DataSyncLedger(private val state: HostStateStore, private val policy: OfflinePolicy) {
    /** FGS time charged to the rolling window as of [nowMs]. */
    fun usedMs(nowMs: Long): Long = Companion.usedMs(state.read().dataSync, nowMs, policy.hosts.dataSyncWindowMs)

    /**
     * FGS time a run that starts now may spend via `setForeground`.
     *
     * Below [LIMITED_FROM_SDK] this is the per-run budget; from it on, the per-run budget is
     * also capped by what the rolling window has left.
     */
    fun fgsBudgetMs(nowMs: Long, sdkInt: Int): Long {
        val perRun = policy.hosts.workerFgsBudgetMs
        if (sdkInt < LIMITED_FROM_SDK) return perRun
        // Example: perRun 600000, limit 21600000, used 21300000 gives min(600000, 300000) =
        // 300000. If used exceeds the limit, maxOf clamps the result to 0.
        return minOf(perRun, maxOf(0L, policy.hosts.dataSyncLimitMs - usedMs(nowMs)))
    }

    /** Mark the moment a `dataSync` FGS reached the foreground state; returns that stamp. */
    fun begin(nowMs: Long): Long {
        // The zero-length interval counts nothing until touch extends it. Its start stamp is the
        // key touch and end use to find it again.
        state.update { it.copy(dataSync = prune(it.dataSync + DataSyncInterval(nowMs, nowMs), nowMs)) }
        return nowMs
    }

    /** The service is still up — extend the interval started at [startMs] up to [nowMs]. */
    fun touch(
        startMs: Long,
        nowMs: Long,
    ) {
        state.update { current ->
            current.copy(
                dataSync = current.dataSync.map { interval ->
                    if (interval.startMs != startMs || nowMs <= interval.endMs) {
                        return@map interval
                    }
                    interval.copy(endMs = nowMs)
                },
            )
        }
    }

    /**
     * Close the interval that began at [startMs]. An interval that was never extended keeps
     * `start == end`.
     */
    fun end(startMs: Long, nowMs: Long) = touch(startMs, nowMs)

    /**
     * Charge the whole `dataSync` limit as spent, ending at [nowMs], so the estimate cannot
     * claim budget that is gone.
     */
    fun markExhausted(nowMs: Long) {
        val limit = policy.hosts.dataSyncLimitMs
        // An interval of length limit ending now makes fgsBudgetMs return 0 until that interval
        // begins to leave the window.
        state.update { it.copy(dataSync = prune(it.dataSync + DataSyncInterval(nowMs - limit, nowMs), nowMs)) }
    }

    /**
     * Everything this ledger knows about the FGS budget, discarded.
     */
    fun resetForForeground() {
        // Skips the write when the list is already empty.
        state.update { if (it.dataSync.isEmpty()) it else it.copy(dataSync = emptyList()) }
    }

    private fun prune(
        intervals: List<DataSyncInterval>,
        nowMs: Long,
    ): List<DataSyncInterval> {
        val windowStart = nowMs - policy.hosts.dataSyncWindowMs
        // takeLast relies on append order, so the oldest intervals are dropped first once there
        // are more than 48.
        return intervals.filter { it.endMs > windowStart }.takeLast(MAX_INTERVALS)
    }

    companion object {
        /**
         * The API level from which `dataSync` time counts against the rolling window. Below it
         * only the per-run budget applies.
         */
        const val LIMITED_FROM_SDK = 35

        /** Cap on the number of stored intervals. */
        private const val MAX_INTERVALS = 48

        /**
         * Union of the intervals, clipped to the trailing window ending at [nowMs].
         *
         * Overlaps must not count twice.
         */
        fun usedMs(
            intervals: List<DataSyncInterval>,
            nowMs: Long,
            windowMs: Long,
        ): Long {
            // Clipping turns an interval wholly outside the window into end <= start, and the
            // filter then drops it.
            val windowStart = nowMs - windowMs
            val clipped =
                intervals
                    .map { DataSyncInterval(max(it.startMs, windowStart), min(it.endMs, nowMs)) }
                    .filter { it.endMs > it.startMs }
                    .sortedBy { it.startMs }
            var total = 0L
            // The sentinels make end > start false until the first interval has been taken.
            var start = Long.MIN_VALUE
            var end = Long.MIN_VALUE
            for (interval in clipped) {
                // Sweep over intervals sorted by start. Example: [0,10], [5,20] and [30,40] merge
                // to [0,20] plus [30,40], which gives 30.
                if (interval.startMs > end) {
                    if (end > start) total += end - start
                    start = interval.startMs
                    end = interval.endMs
                } else if (interval.endMs > end) {
                    end = interval.endMs
                }
            }
            if (end > start) total += end - start
            return total
        }
    }
}
