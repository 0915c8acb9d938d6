/*
 * Holds a JSON object by key; get returns null for a key the map lacks.
 */
package local.mornimane.manhwavault.offline.contracts

data class JsonObject(val fields: Map<String, JsonValue>) : JsonValue {

    operator fun get(key: String): JsonValue? = fields[key]
}
