package local.mornimane.manhwavault.offline.contracts

/** Kind of the current default network. */
enum class NetworkKind {
    NONE,
    METERED,
    UNMETERED,
}
