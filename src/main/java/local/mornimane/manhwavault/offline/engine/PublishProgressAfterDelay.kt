package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.delay

/** Publishes progress once more after a short delay. */
internal suspend fun publishProgressAfterDelay(wait: Long, engine: OfflineEngineImpl) {
    // Cancellation during the delay skips this publish.
    delay(wait); engine.publishProgress()
}
