package local.mornimane.manhwavault.offline.contracts

/**
 * Platform adapter policy: the floors and wire names chosen by the hosts, not by the kernel.
 */
data class HostsPolicy(
    // ----- Platform floor -----

    /** Minimum SDK level for UIDT scheduling. */
    val uidtMinSdk: Int = 34,

    // ----- Identity -----
    val uidtNamespace: String = "manhwavault.offline",
    val uidtJobId: Int = 1,

    /** The minimum JobInfo network-chunk bytes. */
    val uidtMinimumNetworkChunkBytes: Long = 256L * 1024,

    /** Backoff base. */
    val backoffMs: Long = 30_000,

    // ----- Budgets -----

    /** Plain-worker soft budget: 9 min. */
    val workerPlainBudgetMs: Long = 540_000,

    /** FGS soft budget: 5 h 45 min. */
    val workerFgsBudgetMs: Long = 20_700_000,

    /** Grace before a worker timeout is counted. */
    val workerTimeoutGraceMs: Long = 60_000,

    /** Data-sync limit and the rolling window it applies to. */
    val dataSyncLimitMs: Long = 21_600_000,
    val dataSyncWindowMs: Long = 86_400_000,

    // ----- Continuation -----
    val plainContinuationDelayMs: Long = 60_000,
    val plainContinuationMax: Int = 10,

    // ----- Scheduler pacing -----

    /** Idle hold before UIDT self-stops. */
    val uidtIdleHoldMs: Long = 15L * 60_000,

    /** Heartbeat recency window. */
    val heartbeatMs: Long = 15_000,

    /** Exit heartbeat window. */
    val exitHeartbeatWindowMs: Long = 60_000,
)
