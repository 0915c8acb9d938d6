package local.mornimane.manhwavault.offline.engine

/**
 * Upward engine→adapter coordination, carried by the [EngineCore.events] bus.
 */
sealed interface EngineEvent {
    /** The engine state for an owner changed. */
    data class State(val owner: String, val state: String, val reason: String) : EngineEvent

    /** Commit progress for an owner, up to [lastSeq]. */
    data class Commits(val owner: String, val lastSeq: Long) : EngineEvent
}
