package local.mornimane.manhwavault.offline.contracts

/**
 * Reader cache limits: total size, and the idle age after which a chapter is evicted.
 */
data class ReaderCachePolicy(
    val maxBytes: Long = 256L * 1024 * 1024,
    val maxAgeMs: Long = 7 * 86_400_000L,
)
