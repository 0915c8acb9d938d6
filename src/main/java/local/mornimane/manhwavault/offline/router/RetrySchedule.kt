package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Per-page retry schedule: only `HOST_TRANSIENT` and `INVALID_IMAGE` are retried.
 * Returns the delay before the given retry, or null when no retry remains.
 * Jitter comes in as a unit-interval [random01].
 */
object RetrySchedule {
    fun pageRetryDelayMs(errorClass: ErrorClass, retryIndex: Int, random01: Double, policy: OfflinePolicy): Long? {
        return when (errorClass) {
            ErrorClass.HOST_TRANSIENT -> {
                // A retryIndex past the end of the delay list returns null, so the list length
                // caps the retries.
                val base = policy.transfer.pageRetryDelaysMs.getOrNull(retryIndex) ?: return null
                // Spread ±retryJitter around the base delay.
                val spread = 1.0 + policy.transfer.retryJitter * (2.0 * random01 - 1.0)
                // Example: base 1000, jitter 0.2, random01 0 gives 800 and random01 1 gives 1200.
                Math.round(base * spread)
            }
            // A single retry, after the policy's fixed delay.
            ErrorClass.INVALID_IMAGE -> if (retryIndex == 0) policy.transfer.invalidImageRetryDelayMs else null
            else -> null
        }
    }
}
