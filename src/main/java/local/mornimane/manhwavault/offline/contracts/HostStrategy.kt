package local.mornimane.manhwavault.offline.contracts

/** Continuous background host strategy. */
enum class HostStrategy(override val wire: String) : WireEnum {
    /**
     * Wire values equal those of the same-named HostKind entries.
     */
    UIDT("uidt"),
    WORKER_FGS("worker-fgs"),
}
