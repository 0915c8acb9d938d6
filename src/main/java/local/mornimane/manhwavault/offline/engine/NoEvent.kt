package local.mornimane.manhwavault.offline.engine

/** Yields no event (`null`). */
internal suspend fun noEvent(): Conductor.Event? = null
