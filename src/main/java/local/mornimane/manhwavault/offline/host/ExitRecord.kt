package local.mornimane.manhwavault.offline.host

/**
 * One recorded process exit: when it happened, whether the user asked for it,
 * and an optional description of it.
 */
data class ExitRecord(
    val timestampMs: Long,
    val userRequested: Boolean,
    val description: String? = null,
)
