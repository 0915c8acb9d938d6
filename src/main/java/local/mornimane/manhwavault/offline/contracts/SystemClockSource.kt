package local.mornimane.manhwavault.offline.contracts

import android.os.SystemClock

/** Real device clock. `nowMs` is wall-clock; `elapsedMs` is monotonic time since boot. */
object SystemClockSource : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()
    /**
     * Keeps counting through deep sleep and ignores wall-clock changes, so use it for durations.
     */
    override fun elapsedMs(): Long = SystemClock.elapsedRealtime()
}
