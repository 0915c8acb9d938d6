package local.mornimane.manhwavault.offline.contracts

/**
 * Progress update pacing: notifications and JS frames, and UIDT transferred-byte reports.
 */
data class NotificationsPolicy(
    val minUpdateIntervalMs: Long = 1_000L,
    val uidtByteReportMs: Long = 5_000L,
)
