package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.delay

/** Waits pageBatchFlushMs, then writes the batched pages to disk. */
internal suspend fun flushPagesAfterDelay(engine: OfflineEngineImpl) {
    // Cancellation during the wait skips this flush and leaves batched pages pending.
    delay(engine.core.policy.engine.pageBatchFlushMs); engine.core.writer.flush()
}
