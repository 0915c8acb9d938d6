package local.mornimane.manhwavault.offline.router

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Monotonic token bucket with a shared budget and an optional single-token reader reserve.
 *
 * Non-reader callers never touch the reserve. Reader callers take the reserved token first and
 * fall back to the shared budget. Time comes from the injected [Clock].
 */
class MangadexResolveBucket(
    private val policy: OfflinePolicy,
    private val clock: Clock,
) {
    private val lock = Any()
    /**
     * Keeping at least one token a minute shared keeps the wait division nonzero. A total below 1
     * makes coerceIn throw.
     */
    private val reservedPerMinute = policy.transfer.mangadexReaderReservedPerMinute
        .coerceIn(0, policy.transfer.mangadexResolvesPerMinute - 1)
    /**
     * With 60 per minute and 6 reserved this is 0.0009 per ms, one shared token every 1112 ms.
     */
    private val sharedRatePerMs = (policy.transfer.mangadexResolvesPerMinute - reservedPerMinute) / 60_000.0
    private val readerRatePerMs = reservedPerMinute / 60_000.0
    private val readerCapacity = if (reservedPerMinute > 0) 1.0 else 0.0
    /**
     * The reserve token comes out of the burst, but the shared pool keeps at least one.
     */
    private val sharedCapacity = max(1.0, policy.transfer.mangadexBurst - readerCapacity)
    private var sharedTokens = sharedCapacity
    private var readerTokens = readerCapacity
    private var refilledAtMs = clock.elapsedMs()

    private fun refillLocked(nowMs: Long) {
        // A reading earlier than the last refill adds nothing.
        val elapsed = (nowMs - refilledAtMs).coerceAtLeast(0)
        sharedTokens = min(sharedCapacity, sharedTokens + elapsed * sharedRatePerMs)
        readerTokens = min(readerCapacity, readerTokens + elapsed * readerRatePerMs)
        refilledAtMs = nowMs
    }

    private fun tryTakeLocked(reader: Boolean, nowMs: Long): Long {
        refillLocked(nowMs)
        // EPSILON lets float drift such as 0.9999999 count as a whole token. max keeps the balance
        // from going negative.
        if (reader && readerTokens >= 1.0 - EPSILON) {
            readerTokens = max(0.0, readerTokens - 1.0)
            return 0
        }
        if (sharedTokens >= 1.0 - EPSILON) {
            sharedTokens = max(0.0, sharedTokens - 1.0)
            return 0
        }
        val sharedWait = ceil((1.0 - EPSILON - sharedTokens) / sharedRatePerMs).toLong()
        // 0 means taken, so every wait is at least 1 ms.
        if (!reader || readerRatePerMs <= 0.0) return max(1, sharedWait)
        val readerWait = ceil((1.0 - EPSILON - readerTokens) / readerRatePerMs).toLong()
        // A reader waits for whichever budget refills first.
        return max(1, minOf(sharedWait, readerWait))
    }

    /** Consumes a token immediately or returns `false`, never waiting. */
    fun tryTake(reader: Boolean): Boolean = synchronized(lock) { tryTakeLocked(reader, clock.elapsedMs()) == 0L }

    /** Suspends until a token is taken. A reader may finish on the reserve. */
    suspend fun take(reader: Boolean) {
        while (true) {
            // Another caller may take the refill during the delay, so each attempt is retried
            // under the lock, which is never held while suspended.
            val wait = synchronized(lock) { tryTakeLocked(reader, clock.elapsedMs()) }
            if (wait == 0L) return
            delay(wait)
        }
    }

    private companion object {
        const val EPSILON = 0.000001
    }
}
