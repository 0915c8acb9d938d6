package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.delay

/** 等待 pageBatchFlushMs 後將累積的頁面批次落盤。 */
internal suspend fun flushPagesAfterDelay(engine: OfflineEngineImpl) {
    // Cancellation during the wait skips this flush and leaves batched pages pending.
    delay(engine.core.policy.engine.pageBatchFlushMs); engine.core.writer.flush()
}
