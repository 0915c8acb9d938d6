/*
 * Holds one HostState in memory; both methods lock this instance, so concurrent updates apply
 * their transforms one at a time.
 */
package local.mornimane.manhwavault.offline.host

/**
 * In-memory [HostStateStore]; `synchronized` makes updates atomic.
 */
class InMemoryHostStateStore(initial: HostState = HostState()) : HostStateStore {

    private var state: HostState = initial

    @Synchronized
    override fun read(): HostState = state

    @Synchronized
    override fun update(transform: (HostState) -> HostState): HostState {
        state = transform(state)
        return state
    }
}
