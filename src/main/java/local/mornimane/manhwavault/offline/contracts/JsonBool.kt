/*
 * Wraps a JSON true or false literal as a JsonValue.
 */
package local.mornimane.manhwavault.offline.contracts

data class JsonBool(val value: Boolean) : JsonValue
