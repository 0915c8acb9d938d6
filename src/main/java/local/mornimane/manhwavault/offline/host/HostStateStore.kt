package local.mornimane.manhwavault.offline.host

/**
 * Store of the [HostState] with an atomic read-modify-write.
 */
interface HostStateStore {

    /** The current state. */
    fun read(): HostState

    /**
     * Atomically applies [transform] to the current state, stores the result and returns it.
     */
    fun update(transform: (HostState) -> HostState): HostState
}
