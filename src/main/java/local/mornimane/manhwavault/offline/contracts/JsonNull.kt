package local.mornimane.manhwavault.offline.contracts

/**
 * The JSON literal null; a single instance, so it is matched as a value.
 */
data object JsonNull : JsonValue
