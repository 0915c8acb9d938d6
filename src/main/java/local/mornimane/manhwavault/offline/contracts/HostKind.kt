/*
 * Names the concrete host kinds, each paired with the string its WireEnum wire property returns.
 */
package local.mornimane.manhwavault.offline.contracts

/** Concrete host kinds. */
enum class HostKind(override val wire: String) : WireEnum {
    NONE("none"),
    FOREGROUND("foreground"),
    UIDT("uidt"),
    WORKER_FGS("worker-fgs"),
    WORKER_PLAIN("worker-plain"),
}
