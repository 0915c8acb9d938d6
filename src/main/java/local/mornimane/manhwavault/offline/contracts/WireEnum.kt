package local.mornimane.manhwavault.offline.contracts

/**
 * Contrato compartido de enums con un valor de wire explícito.
 */
interface WireEnum { val wire: String }
