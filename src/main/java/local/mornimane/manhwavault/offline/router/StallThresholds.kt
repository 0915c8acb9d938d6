package local.mornimane.manhwavault.offline.router

/**
 * All values are milliseconds. Each soft limit is compared with `>=` against its own clock in
 * StallRules.
 */
data class StallThresholds(
    /** Soft: time to response headers (lane TTFB curve). */
    val ttfbMs: Long,
    /** Soft: time since the last body byte. */
    val noProgressMs: Long,
    /** Soft: absolute elapsed floor for an under-transferred body. */
    val slowPageMs: Long,
    /** Hard: the worst-case connect-to-body for this route. */
    val hardHeadersMs: Long,
    /** Hard: the transport's per-read cap, measured inside the body stream. */
    val hardNoProgressMs: Long,
)
