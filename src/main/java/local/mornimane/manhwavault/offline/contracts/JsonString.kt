package local.mornimane.manhwavault.offline.contracts

/**
 * A JSON string, held decoded (escapes already resolved).
 */
data class JsonString(val value: String) : JsonValue
