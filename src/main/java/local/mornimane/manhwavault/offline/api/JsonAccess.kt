package local.mornimane.manhwavault.offline.api

import kotlin.math.abs
import kotlin.math.floor
import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonBool
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue

/**
 * Tiny [JsonValue] accessors shared by the auth and client layers, so parsing
 * code does not need `when`-casting at every site.
 */
internal fun JsonValue?.asObject(): JsonObject? = this as? JsonObject

internal fun JsonValue?.asArray(): JsonArray? = this as? JsonArray

/**
 * An absent value (null receiver) and a value of the wrong type both give null.
 */
internal fun JsonValue?.asStringOrNull(): String? = (this as? JsonString)?.value

internal fun JsonValue?.asBoolOrNull(): Boolean? = (this as? JsonBool)?.value

/** The integral value as [Long], or null when absent, not a number, fractional, or beyond 2^53. */
internal fun JsonValue?.asLongOrNull(): Long? {
  val n = this as? JsonNumber ?: return null
  // The raw-text fallback accepts whole values written like "5.0" or "1e3" (giving 5 and 1000).
  // Within ±2^53 every integer is exact in a double, so the conversion loses nothing.
  return n.toLongOrNull() ?: n.raw.toDoubleOrNull()
    ?.takeIf { it.isFinite() && it == floor(it) && abs(it) <= 9.007199254740992E15 }?.toLong()
}

/** A positive integral JSON number as [Long] — the wire shape of a server `id`. */
internal fun JsonValue?.asPositiveIdOrNull(): Long? = asLongOrNull()?.takeIf { it > 0 }

/** A JSON array of strings, or null when absent, not an array, or holding a non-string. */
internal fun JsonValue?.asStringList(): List<String>? =
  (this as? JsonArray)?.items?.map { (it as? JsonString)?.value ?: return null }
