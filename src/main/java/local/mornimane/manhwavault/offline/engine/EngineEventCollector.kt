package local.mornimane.manhwavault.offline.engine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/**
 * Ошибка отправки события движка логируется и не прерывает сбор событий.
 */
internal class EngineEventCollector(private val module: OfflineEngineModule) : FlowCollector<EngineEvent> {
    override suspend fun emit(value: EngineEvent) {
        try {
            module.emitEngineEvent(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Логируем, а не проглатываем молча.
            AndroidEngineLog.warn("engine event not sent", e)
        }
    }
}
