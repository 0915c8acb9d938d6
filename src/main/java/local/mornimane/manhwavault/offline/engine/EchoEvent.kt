package local.mornimane.manhwavault.offline.engine

/**
 * Gibt das empfangene Event unveraendert zurueck.
 */
internal suspend fun echoEvent(event: Conductor.Event): Conductor.Event = event
