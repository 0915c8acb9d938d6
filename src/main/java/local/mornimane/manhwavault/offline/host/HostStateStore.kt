package local.mornimane.manhwavault.offline.host

/**
 * Хранилище [HostState] с атомарным read-modify-write.
 */
interface HostStateStore {

    /** Текущее состояние. */
    fun read(): HostState

    /**
     * Атомарно применяет [transform] к текущему состоянию, сохраняет результат и возвращает его.
     */
    fun update(transform: (HostState) -> HostState): HostState
}
