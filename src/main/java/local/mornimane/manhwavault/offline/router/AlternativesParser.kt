/*
 * Turns a JSON array of alternative releases into ReleaseRef entries and silently skips malformed
 * items. Each item must be an object with a positive chapter_id, given as a number or a digit
 * string, and a non-blank trimmed source. Entries matching the resolved chapter and repeated ids
 * are dropped, and the first occurrence keeps its order. Input that is not an array gives an empty
 * list.
 */
package local.mornimane.manhwavault.offline.router

import kotlin.math.abs
import kotlin.math.floor
import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.ReleaseRef

object AlternativesParser {
    /**
     * This is 2^53 - 1, the largest integer a double holds exactly.
     */
    private const val MAX_SAFE_INTEGER = 9007199254740991L

    fun parse(raw: JsonValue?, resolvedChapterId: Long? = null): List<ReleaseRef> {
        val array = raw as? JsonArray ?: return emptyList()
        val result = ArrayList<ReleaseRef>()
        val seen = HashSet<Long>()
        for (item in array.items) {
            val obj = item as? JsonObject ?: continue
            val id = obj.get("chapter_id")?.let { it as? JsonNumber }?.integral()
                ?: (obj.get("chapter_id") as? JsonString)?.let { if (DIGITS.matches(it.value)) it.value.toLong() else null }
            val source = (obj.get("source") as? JsonString)?.value?.trim().orEmpty()
            // seen.add runs last, so an entry rejected for a blank source does not block a later
            // valid entry with the same id.
            if (
                id == null ||
                id <= 0 ||
                id > MAX_SAFE_INTEGER ||
                source.isEmpty() ||
                id == resolvedChapterId ||
                !seen.add(id)
            ) {
                continue
            }
            result += ReleaseRef(id, source)
        }
        return result
    }

    // Accepts only whole numbers that a double can represent exactly.
    private fun JsonNumber.integral(): Long? {
        toLongOrNull()?.let { value ->
            return value.takeIf { it in -MAX_SAFE_INTEGER..MAX_SAFE_INTEGER }
        }
        // Parses the raw text as a double, so a whole value such as 12.0 still yields 12.
        val floating = raw.toDoubleOrNull() ?: return null
        if (!floating.isFinite() || floating != floor(floating) || abs(floating) > MAX_SAFE_INTEGER.toDouble()) {
            return null
        }
        return floating.toLong()
    }

    /**
     * Fifteen digits stay below MAX_SAFE_INTEGER, which has sixteen, so toLong cannot overflow.
     */
    private val DIGITS = Regex("^[0-9]{1,15}\$")
}
