package local.mornimane.manhwavault.offline.engine

import java.io.File

import local.mornimane.manhwavault.offline.contracts.DiskPolicy

/**
 * Checks free space against a minimum floor and decides whether new downloads are admitted.
 * Samples are cached for `recheckMs`.
 */
class DiskGuard(
    private val policy: DiskPolicy,
    private val space: DiskSpace,
    private val filesDir: File,
    private val elapsedMs: () -> Long,
) {
    /**
     * Until the first sample, unlimited space keeps belowFloor false.
     */
    private var available = Long.MAX_VALUE
    private var total = 0L
    private var sampledAtMs = Long.MIN_VALUE

    fun refresh(force: Boolean = false) {
        val now = elapsedMs()
        // MIN_VALUE means never sampled; checking it first keeps now minus sampledAtMs from
        // overflowing.
        if (!force && sampledAtMs != Long.MIN_VALUE && now - sampledAtMs < policy.recheckMs) return
        sampledAtMs = now
        try {
            available = space.availableBytes(filesDir)
            total = space.totalBytes(filesDir)
        } catch (_: RuntimeException) {
            // A failed sample blocks nothing; the next sample counts.
            available = Long.MAX_VALUE
            total = 0
        }
    }

    /**
     * Example: total 100 GB at fraction 0.05 gives 5 GB, clamped to floorMinBytes..floorMaxBytes;
     * floorMaxBytes wins if smaller.
     */
    fun floorBytes(): Long =
        minOf(maxOf(policy.floorMinBytes, (total * policy.floorFraction).toLong()), policy.floorMaxBytes)

    fun belowFloor(): Boolean = available < floorBytes()

    /** Admits when, after in-flight reservations, the floor plus the estimated need stays free. */
    fun canAdmit(estPages: Int, ewmaPageBytes: Long, inflightReservationBytes: Long): Boolean {
        // Example: 20 pages at 500_000 bytes with factor 1.5 add 15_000_000 bytes.
        val needed = floorBytes() + (estPages.toDouble() * ewmaPageBytes * policy.reservationFactor).toLong()
        return available - inflightReservationBytes >= needed
    }

    /** Forces a new sample on the next refresh. */
    fun invalidate() {
        sampledAtMs = Long.MIN_VALUE
    }
}
