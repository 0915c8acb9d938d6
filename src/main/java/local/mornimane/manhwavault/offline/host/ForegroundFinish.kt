package local.mornimane.manhwavault.offline.host

/**
 * What the service should do once a foreground pass ends.
 *
 * [retryAtMs] is when to resume, if at all.
 *
 * [notice] is a passive status to leave behind.
 */
data class ForegroundFinish(
    val retryAtMs: Long?,
    val notice: HostNotice,
)
