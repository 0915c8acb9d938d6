package local.mornimane.manhwavault.offline.engine

import kotlinx.coroutines.CoroutineDispatcher

/** The injectable dispatchers for the engine's state and io work. */
data class EngineDispatchers(val state: CoroutineDispatcher, val io: CoroutineDispatcher)
