package local.mornimane.manhwavault.offline.router

/** One candidate as the selector sees it. No I/O, no clock. */
data class SelectCandidate(
    val role: SelectRole,
    /** Whether its chapter identity resolved for this chapter. */
    val resolved: Boolean,
    /** Pages of this chapter currently stored from this release. */
    val storedCount: Int,
    /** Candidate readiness. */
    val ready: Boolean,
)
