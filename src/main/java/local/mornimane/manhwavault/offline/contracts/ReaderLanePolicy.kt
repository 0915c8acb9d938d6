package local.mornimane.manhwavault.offline.contracts

/**
 * Reader lane: its own permits, the overdraft it may take over a family cap, its resolve
 * slots and the prefetch window around the visible pages.
 */
data class ReaderLanePolicy(
    val permits: Int = 4,
    val familyOverdraft: Int = 1,
    val resolveSlots: Int = 1,
    val prefetchAhead: Int = 3,
    val prefetchBehind: Int = 2,
)
