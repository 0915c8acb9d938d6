package local.mornimane.manhwavault.offline.router

/** Per-source EWMA resolve time and resolve failure rate. */
data class SourceStats(val ewmaResolveMs: Double?, val resolveFailureRate: Double) {
    companion object {
        /**
         * No resolve time observed yet, and no failures counted.
         */
        val DEFAULT = SourceStats(null, 0.0)
    }
}
