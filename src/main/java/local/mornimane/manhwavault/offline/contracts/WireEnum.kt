package local.mornimane.manhwavault.offline.contracts

/**
 * Shared contract of enums with an explicit wire value.
 */
interface WireEnum { val wire: String }
