package local.mornimane.manhwavault.offline.host

/**
 * Реализация [HostStateStore] в памяти; атомарность обеспечивает `synchronized`.
 */
class InMemoryHostStateStore(initial: HostState = HostState()) : HostStateStore {

    private var state: HostState = initial

    @Synchronized
    override fun read(): HostState = state

    @Synchronized
    override fun update(transform: (HostState) -> HostState): HostState {
        // The transform runs under the lock, so concurrent updates are serialized and none is
        // lost.
        state = transform(state)
        return state
    }
}
