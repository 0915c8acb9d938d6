package local.mornimane.manhwavault.offline.engine

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/**
 * A failure to send an engine event is logged and does not stop collecting events.
 */
internal class EngineEventCollector(private val module: OfflineEngineModule) : FlowCollector<EngineEvent> {
    override suspend fun emit(value: EngineEvent) {
        try {
            module.emitEngineEvent(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Log it rather than swallow it silently.
            AndroidEngineLog.warn("engine event not sent", e)
        }
    }
}
