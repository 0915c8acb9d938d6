package local.mornimane.manhwavault.offline.engine

/** A deletion fence. */
data class TombstoneRow(val owner: String, val seriesId: Long, val generation: Long)
