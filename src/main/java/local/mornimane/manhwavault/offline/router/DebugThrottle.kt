package local.mornimane.manhwavault.offline.router

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.delay

import local.mornimane.manhwavault.offline.contracts.Clock

/**
 * Download throttle per host family, for debugging.
 *
 * ## Scope
 *
 *  - [pace] counts the bytes consumed, summed over a sliding window of
 *    [WINDOW_MS], and suspends the caller until it is back under the allowed rate.
 *  - **Duration per family is capped** at [MAX_DURATION_MS]; the rule expires by itself.
 *
 * @property clock used for expiry and the sliding window.
 */
public class DebugThrottle(private val clock: Clock) {

    private class Limit(
        val bytesPerSec: Long,
        val untilMs: Long,
    ) {
        var windowStartMs: Long = 0L
        var windowBytes: Long = 0L
    }

    private val limits = ConcurrentHashMap<String, Limit>()

    /**
     * Sets or clears a throttle for [family]. `bytesPerSec <= 0` or `durationMs <= 0`
     * clears the family without error. The family is not validated: a call with an
     * unknown family just stores an entry that matches no request.
     */
    public fun set(family: String, bytesPerSec: Long, durationMs: Long) {
        if (bytesPerSec <= 0L || durationMs <= 0L) {
            limits.remove(family)
            return
        }
        // Longer requests are silently capped at MAX_DURATION_MS (30 minutes).
        val duration = durationMs.coerceAtMost(MAX_DURATION_MS)
        val now = clock.elapsedMs()
        limits[family] = Limit(bytesPerSec, untilMs = now + duration).also {
            // The first window starts at set time, so the budget is measured from when the rule
            // was installed.
            it.windowStartMs = now
        }
    }

    /** True if a still active rule matches [family]; drops an expired rule on the way. */
    public fun isActive(family: String): Boolean {
        val limit = limits[family] ?: return false
        if (clock.elapsedMs() >= limit.untilMs) {
            // The two-argument remove only drops this exact instance, so a rule installed
            // concurrently by set is kept.
            limits.remove(family, limit)
            return false
        }
        return true
    }

    /**
     * Consumes [bytes] from the sliding window's budget and suspends for the needed
     * delay. Returns at once if [family] has no active rule.
     *
     * Sliding window pacing: once `WINDOW_MS` ms have passed, the window is
     * reset. Within a window, it computes how many bytes exceed
     * the budget allowed for the elapsed time. The delay applied is the time needed to
     * get back within that budget.
     */
    public suspend fun pace(family: String, bytes: Int) {
        val limit = limits[family] ?: return
        // The delay is computed while holding this rule's lock, but the suspension happens after
        // the lock is released, so no lock is held during the delay. Returning from inside this
        // block returns from pace without any delay.
        val delayMs = synchronized(limit) {
            val now = clock.elapsedMs()
            if (now >= limit.untilMs) {
                // The two-argument remove only drops this exact instance, so a rule installed
                // concurrently by set is kept.
                limits.remove(family, limit)
                return
            }
            // the synchronized block makes these vars safely visible across threads
            if (now - limit.windowStartMs >= WINDOW_MS) {
                limit.windowStartMs = now
                limit.windowBytes = 0L
            }
            limit.windowBytes += bytes
            val windowElapsed = now - limit.windowStartMs
            // The budget grows linearly through the window. For example, at 500 bytes/s with 2000
            // ms elapsed the budget is 1000 bytes. If windowBytes is 1400, the surplus of 400
            // bytes gives an 800 ms delay.
            val budgetAtElapsed = windowElapsed * limit.bytesPerSec / 1_000L
            if (limit.windowBytes <= budgetAtElapsed) {
                0L
            } else {
                // The surplus is (windowBytes - budget); the wait to get back
                // under it is surplus / bytesPerSec seconds, converted to ms.
                val surplus = limit.windowBytes - budgetAtElapsed
                surplus * 1_000L / limit.bytesPerSec
            }
        }
        if (delayMs > 0L) delay(delayMs)
    }

    public companion object {
        /** Longest duration of a throttle. */
        public const val MAX_DURATION_MS: Long = 30L * 60L * 1_000L

        /** Sliding window of the pacing. */
        private const val WINDOW_MS: Long = 10_000L
    }
}
