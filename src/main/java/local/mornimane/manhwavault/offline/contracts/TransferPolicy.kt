package local.mornimane.manhwavault.offline.contracts

/**
 * Base transfer tunables. The per-exact-host cap is keyed on the exact connection host.
 */
data class TransferPolicy(
    val globalCap: GlobalCapPolicy = GlobalCapPolicy(),
    val readerLane: ReaderLanePolicy = ReaderLanePolicy(),
    val perExactHostMax: Int = 6,                 // exact-host key
    val resolveSlots: Int = 3,
    val resolveSlotsMetered: Int = 2,
    val mangadexResolvesPerMinute: Int = 30,
    val mangadexBurst: Int = 5,
    val mangadexReaderReservedPerMinute: Int = 5,
    val activeChapters: Int = 16,
    val perSeriesActiveWhenShared: Int = 6,
    val resolvedUnstartedMax: Int = 12,
    val resolveAheadPoolMinutes: Int = 2,
    // MangaDex resolve horizon: 8 minutes (480_000 ms).
    val mangadexResolveHorizonMs: Long = 480_000L,
    val connectTimeoutMs: Long = 15_000L,
    val readTimeoutMs: Long = 20_000L,
    val callTimeoutMs: Long = 180_000L,
    val pageMaxBytes: Long = 40L * 1024 * 1024,
    val minImageBytes: Long = 512L,
    val sniffPrefixBytes: Long = 256L * 1024,
    val tailWindowBytes: Long = 64L * 1024,
    val gifTailWindowBytes: Long = 1024L,
    val ioParallelism: Int = 16,
    val pageRetryDelaysMs: List<Long> = listOf(1_000L, 4_000L, 15_000L),
    val retryJitter: Double = 0.25,
    val invalidImageRetryDelayMs: Long = 5_000L,
    val parkDelaysMs: List<Long> = listOf(120_000L, 600_000L, 1_800_000L),
    val parksBeforeExclude: Int = 3,
    val resolveRetryDelaysMs: List<Long> = listOf(5_000L, 15_000L, 60_000L),
    val resolveParkMs: Long = 10L * 60_000,
    val releaseLoopGuard: Int = 24,
    val resolvesPer6h: Int = 30,
    // Retry interval while awaiting a source: 6 hours.
    val awaitingSourceRetryMs: Long = 6L * 3_600_000,
    // Call timeouts.
    val pagesTimeoutMs: Long = 60_000L,
    val pagesReleaseOnlyTimeoutMs: Long = 30_000L,
    val manifestTimeoutMs: Long = 45_000L,
    val manifestReuseMs: Long = 10L * 60_000,
    val tokenTimeoutMs: Long = 20_000L,
    val diagnosticTimeoutMs: Long = 15_000L,
)
