package local.mornimane.manhwavault.offline.contracts

/**
 * Snapshot of the current transfer conditions.
 */
data class TransferConditions(
    val network: NetworkKind,
    val powerSave: Boolean,
    val thermal: ThermalLevel,
    val readerFocused: Boolean,
    val readerScrolling: Boolean,
    val hostKind: HostKind,
    val dataSaverOn: Boolean,
)
