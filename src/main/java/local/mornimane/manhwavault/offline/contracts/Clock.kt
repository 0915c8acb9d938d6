package local.mornimane.manhwavault.offline.contracts

/**
 * Time source abstraction, so that tests can substitute a controllable source.
 */
interface Clock {
    /** Monotonic ms. */
    fun elapsedMs(): Long

    /** Wall clock, epoch ms. */
    fun nowMs(): Long
}
