/*
 * Holds a JSON array as an ordered list of parsed values.
 */
package local.mornimane.manhwavault.offline.contracts

data class JsonArray(val items: List<JsonValue>) : JsonValue
