/*
 * Builds JsonValue trees from Kotlin values, reads them back leniently, and turns them into and
 * out of text through MiniJson. Every decoder starts at parseOrNull, and the as* readers then
 * narrow each node, so input of the wrong shape yields null, an empty collection or a dropped
 * entry instead of an exception. The ref types ReleaseRef, PageDim, ExistingChapter and
 * RepairChapter each have a matching encode and decode pair built on these helpers. fromBridge and
 * toBridge convert between plain maps, lists and primitives and JsonValue, and the object keeps no
 * state.
 */
package local.mornimane.manhwavault.offline.engine

import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.floor
import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonBool
import local.mornimane.manhwavault.offline.contracts.JsonNull
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.PageDim
import local.mornimane.manhwavault.offline.contracts.ReleaseRef

/** JSON construction, parsing helpers and bridge<->Json conversion. */
internal object EngineJson {
    // -- building --

    fun obj(vararg fields: Pair<String, JsonValue?>): JsonObject =
        JsonObject(LinkedHashMap<String, JsonValue>().apply {
            // Null values are skipped, so an absent optional field is left out rather than written
            // as JSON null, and the LinkedHashMap keeps the argument order in the output.
            for ((k, v) in fields) if (v != null) put(k, v)
        })

    /**
     * Null gives null, so passing this to obj drops the key entirely.
     */
    fun str(value: String?): JsonValue? = value?.let { JsonString(it) }

    fun num(value: Long?): JsonValue? = value?.let { JsonNumber.of(it) }

    fun num(value: Int): JsonValue = JsonNumber.of(value)

    fun dbl(value: Double): JsonValue = JsonNumber.of(value)

    fun bool(value: Boolean): JsonValue = JsonBool(value)

    fun strings(values: Collection<String>): JsonArray = JsonArray(values.map { JsonString(it) })

    fun longs(values: Collection<Long>): JsonArray = JsonArray(values.map { JsonNumber.of(it) })

    fun stringMap(values: Map<String, String>): JsonObject = JsonObject(
        LinkedHashMap<String, JsonValue>().apply {
            for ((k, v) in values) put(k, JsonString(v))
        },
    )

    // -- parsing / reading --

    fun stringify(value: JsonValue): String = MiniJson.stringify(value)

    fun parseOrNull(text: String?): JsonValue? {
        // An empty string is treated like null and never reaches the parser.
        if (text.isNullOrEmpty()) return null
        return try {
            MiniJson.parse(text)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    fun asObject(value: JsonValue?): JsonObject? = value as? JsonObject

    /**
     * Null or a non-array gives an empty list, so the decode* helpers return empty lists for bad
     * input.
     */
    fun asArray(value: JsonValue?): List<JsonValue> = (value as? JsonArray)?.items ?: emptyList()

    fun asString(value: JsonValue?): String? = (value as? JsonString)?.value

    fun asBool(value: JsonValue?): Boolean? = (value as? JsonBool)?.value

    fun asLong(value: JsonValue?): Long? {
        val number = value as? JsonNumber ?: return null
        // A number that reads directly as a Long is returned as it is; any other number falls
        // through to the double parse below.
        val long = number.toLongOrNull()
        if (long != null) return long
        val d = number.raw.toDoubleOrNull() ?: return null
        // Only finite integral values within the exactly representable double range.
        if (!d.isFinite() || d != floor(d) || abs(d) > 9.007199254740991E15) return null
        // For example, raw "1e3" parses to 1000.0, passes the checks and yields 1000, while "2.5"
        // fails the floor test and yields null.
        return d.toLong()
    }

    /**
     * Non-numbers and raw text that does not parse as a double give null.
     */
    fun asDouble(value: JsonValue?): Double? = (value as? JsonNumber)?.raw?.toDoubleOrNull()

    fun encodeStrings(values: Collection<String>): String = stringify(strings(values))

    fun decodeStrings(text: String?): List<String> = asArray(parseOrNull(text)).mapNotNull { asString(it) }

    fun encodeLongs(values: Collection<Long>): String = stringify(longs(values))

    fun decodeLongs(text: String?): List<Long> = asArray(parseOrNull(text)).mapNotNull { asLong(it) }

    fun encodeStringMap(values: Map<String, String>): String = stringify(stringMap(values))

    fun decodeStringMap(text: String?): Map<String, String> = stringMapOf(parseOrNull(text))

    fun stringMapOf(value: JsonValue?): Map<String, String> {
        val fields = asObject(value)?.fields ?: return emptyMap()
        return LinkedHashMap<String, String>().apply {
            // Values that are not strings are dropped and do not fail the map.
            for ((k, v) in fields) asString(v)?.let { put(k, it) }
        }
    }

    // -- named refs with field mapping --

    fun release(value: ReleaseRef): JsonObject = obj(
        "chapterId" to JsonNumber.of(value.chapterId),
        "source" to JsonString(value.source),
    )

    fun releaseOf(value: JsonValue?): ReleaseRef? {
        val fields = asObject(value) ?: return null
        // The return inside the arguments makes the whole ref null if chapterId or source is
        // missing or has the wrong type.
        return ReleaseRef(
            chapterId = asLong(fields["chapterId"]) ?: return null,
            source = asString(fields["source"]) ?: return null,
        )
    }

    fun encodeReleases(values: List<ReleaseRef>): String = stringify(JsonArray(values.map(::release)))

    fun decodeReleases(text: String?): List<ReleaseRef> = asArray(parseOrNull(text)).mapNotNull(::releaseOf)

    /**
     * Null is written as explicit JsonNull so that an array of dims keeps one slot per page.
     */
    fun dim(value: PageDim?): JsonValue = value?.let {
        obj("width" to JsonNumber.of(it.width), "height" to JsonNumber.of(it.height))
    } ?: JsonNull

    fun dimOf(value: JsonValue?): PageDim? {
        val fields = asObject(value) ?: return null
        val w = asLong(fields["width"])?.toInt() ?: return null
        val h = asLong(fields["height"])?.toInt() ?: return null
        // Non-positive sizes are rejected, so a width of 0 decodes as null.
        return if (w > 0 && h > 0) PageDim(w, h) else null
    }

    fun encodeDims(values: List<PageDim?>): String = stringify(JsonArray(values.map(::dim)))

    // Invalid entries stay as nulls so page positions are preserved.
    fun decodeDims(text: String?): List<PageDim?> = asArray(parseOrNull(text)).map(::dimOf)

    /**
     * Null input gives null, not the string "null".
     */
    fun encodeExisting(value: ExistingChapter?): String? = value?.let {
        stringify(
            obj(
                "resolvedSource" to str(it.resolvedSource),
                "resolvedChapterId" to num(it.resolvedChapterId),
                "pages" to strings(it.pages),
                "sourceExclusions" to strings(it.sourceExclusions),
            ),
        )
    }

    fun decodeExisting(text: String?): ExistingChapter? {
        val fields = asObject(parseOrNull(text)) ?: return null
        return ExistingChapter(
            resolvedSource = asString(fields["resolvedSource"]),
            resolvedChapterId = asLong(fields["resolvedChapterId"]),
            pages = asArray(fields["pages"]).map { asString(it).orEmpty() },
            sourceExclusions = asArray(fields["sourceExclusions"]).mapNotNull { asString(it) },
        )
    }

    fun encodeRepair(value: RepairChapter?): String? = value?.let {
        stringify(
            obj(
                "pageIndexes" to JsonArray(it.pageIndexes.map { i -> JsonNumber.of(i) }),
                "fileUris" to strings(it.fileUris),
                "release" to release(it.release),
            ),
        )
    }

    fun decodeRepair(text: String?): RepairChapter? {
        val fields = asObject(parseOrNull(text)) ?: return null
        return RepairChapter(
            pageIndexes = asArray(fields["pageIndexes"]).mapNotNull { asLong(it)?.toInt() },
            fileUris = asArray(fields["fileUris"]).mapNotNull { asString(it) },
            release = releaseOf(fields["release"]) ?: return null,
        )
    }

    // -- bridge <-> JsonValue --

    fun fromBridge(value: Any?): JsonValue = when (value) {
        // Order matters: a JsonValue passes through unchanged, Int and Long are matched before the
        // general Number case, and Float is checked for finiteness before Number would catch it.
        null -> JsonNull
        is JsonValue -> value
        is String -> JsonString(value)
        is Boolean -> JsonBool(value)
        is Int -> JsonNumber.of(value)
        is Long -> JsonNumber.of(value)
        // Non-finite numbers have no JSON form and become null.
        is Double -> if (value.isFinite()) JsonNumber.of(value) else JsonNull
        is Float -> if (value.isFinite()) JsonNumber.of(value.toDouble()) else JsonNull
        is Number -> JsonNumber.of(value.toDouble())
        is Map<*, *> -> JsonObject(
            LinkedHashMap<String, JsonValue>().apply {
                // Entries with non-String keys are skipped.
                for ((k, v) in value) if (k is String) put(k, fromBridge(v))
            },
        )
        is Iterable<*> -> JsonArray(value.map { fromBridge(it) })
        is Array<*> -> JsonArray(value.map { fromBridge(it) })
        else -> JsonNull
    }

    /**
     * Every number comes back as a Double, so callers never see Int or Long from this side.
     */
    fun toBridge(value: JsonValue): Any? = when (value) {
        is JsonObject -> LinkedHashMap<String, Any?>().apply {
            for ((k, v) in value.fields) put(k, toBridge(v))
        }
        is JsonArray -> value.items.map { toBridge(it) }
        is JsonString -> value.value
        is JsonNumber -> {
            val long = value.toLongOrNull()
            long?.takeIf { abs(it) <= 9007199254740991L }?.toDouble() ?: value.toDouble()
        }
        is JsonBool -> value.value
        // JSON null maps to Kotlin null, and nested maps and lists keep the order of the JSON
        // source.
        JsonNull -> null
    }

    // -- time --

    fun isoTime(ms: Long): String {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe, and
        // Locale.US keeps the digits ASCII.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // UTC matches the literal 'Z' suffix in the pattern.
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date(ms))
    }
}
