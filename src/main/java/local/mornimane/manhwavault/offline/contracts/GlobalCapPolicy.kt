package local.mornimane.manhwavault.offline.contracts

/**
 * Techos globales de conexiones por condición: red medida o no, ahorro de energía,
 * estado térmico, lector en primer plano y worker sin lector.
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
