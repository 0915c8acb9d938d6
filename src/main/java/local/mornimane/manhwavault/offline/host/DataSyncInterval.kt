package local.mornimane.manhwavault.offline.host

/** A span of FGS time from [startMs] to [endMs]. */
data class DataSyncInterval(val startMs: Long, val endMs: Long)
