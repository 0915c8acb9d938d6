package local.mornimane.manhwavault.offline.engine

/**
 * Returns the received event unchanged.
 */
internal suspend fun echoEvent(event: Conductor.Event): Conductor.Event = event
