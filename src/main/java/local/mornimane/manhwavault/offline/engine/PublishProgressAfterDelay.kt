package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.delay

/** 短暫延遲再發一次進度。 */
internal suspend fun publishProgressAfterDelay(wait: Long, engine: OfflineEngineImpl) {
    // Cancellation during the delay skips this publish.
    delay(wait); engine.publishProgress()
}
