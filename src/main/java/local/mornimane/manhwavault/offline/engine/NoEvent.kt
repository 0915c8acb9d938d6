package local.mornimane.manhwavault.offline.engine

/** Liefert kein Event (`null`). */
internal suspend fun noEvent(): Conductor.Event? = null
