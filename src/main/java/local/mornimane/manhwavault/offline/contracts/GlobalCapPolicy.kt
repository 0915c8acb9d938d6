package local.mornimane.manhwavault.offline.contracts

/**
 * Global connection ceilings per condition: metered or unmetered network, power saving,
 * thermal state, reader in the foreground and worker without a reader.
 */
data class GlobalCapPolicy(
    val unmetered: Int = 8,
    val metered: Int = 4,
    val powerSave: Int = 4,
    val thermalModerate: Int = 4,
    val thermalSevere: Int = 2,
    val readerFocused: Int = 3,
    val readerScrolling: Int = 2,
    val workerPlain: Int = 4,
)
