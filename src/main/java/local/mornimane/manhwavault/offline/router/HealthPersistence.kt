/*
 * Moves router health state (per-family records, per-source records and the source mode) between a
 * HealthStore and a JSON file. On load, the file is parsed and checked against SCHEMA. Decayed
 * records are filtered into local maps, and the store's maps are swapped for them in one
 * withRecords call. Saving snapshots and serialises the maps inside withRecords, clearing the
 * dirty flag at that moment, then writes outside the lock. On any load or write failure the dirty
 * flag is set again, so a later persistIfDirty call rewrites the file.
 */
package local.mornimane.manhwavault.offline.router

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonBool
import local.mornimane.manhwavault.offline.contracts.JsonNull
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.SourceMode

/**
 * Persistence of the router health file.
 *
 * The file is a cache, never an authority — any corruption discards
 * state and the store starts from defaults.  Save: write to a temp
 * file, sync, then rename over the target; [persistIfDirty] saves
 * only when the store is dirty.  Load: unknown keys are ignored, a
 * file declared under another `schema` is rejected, and entries older
 * than the decay window are dropped.
 */
class HealthPersistence(
    private val store: HealthStore,
    private val file: File,
    private val policy: OfflinePolicy,
    private val clock: Clock,
    private val logger: RouterLogger = RouterLogger.NONE,
) {
    /** Load the file into the store; on any failure start empty. */
    fun load() {
        // A missing path, or a path that is a directory, returns without touching the store, so
        // its records, source mode and dirty flag stay as they were.
        if (file.isFile == false) return
        try {
            // A root that is not a JSON object throws from error() and ends up in the catch below
            // like any parse failure.
            val root = (MiniJson.parse(file.readText(Charsets.UTF_8))
                as? JsonObject) ?: error("not an object")
            // A missing or non-numeric schema yields null, which never equals SCHEMA, so it is
            // rejected the same way as a file carrying schema 2.
            if ((root["schema"] as? JsonNumber)?.toLongOrNull()
                != SCHEMA
            ) {
                throw IllegalArgumentException("unknown schema")
            }
            // The clock is read once, so every record is aged against the same instant.
            val now = clock.nowMs()
            // Records are collected into local maps first, so a cast failure partway through the
            // file leaves the store untouched until the catch clears it.
            val families = HashMap<String, HealthStore.FamilyRecord>()
            (root["families"] as? JsonObject)?.fields?.forEach {
                    (family, value) ->
                val record = readFamily(value as JsonObject)
                    ?: return@forEach // cap below 1 → entry skipped
                // The age test is strict. With decayAfterMs 600000, a record updated exactly
                // 600000 ms ago is dropped and one 599999 ms old is kept. A timestamp in the
                // future gives a negative age and is kept.
                if (now - record.updatedAtMs < policy.health.decayAfterMs) {
                    families[family] = record
                }
            }
            // Unlike families, sources have no skip rule. Any entry that fails to decode aborts
            // the whole load.
            val sources = HashMap<String, HealthStore.SourceRecord>()
            (root["sources"] as? JsonObject)?.fields?.forEach {
                    (id, value) ->
                val record = readSource(value as JsonObject)
                if (now - record.updatedAtMs < policy.health.decayAfterMs) {
                    sources[id] = record
                }
            }
            // An absent or unrecognised wire string gives null, and the store then keeps the
            // source mode it already had.
            val mode = (root["sourceMode"] as? JsonString)?.value
                ?.let { wire -> SourceMode.values().firstOrNull {
                    it.wire == wire } }
            // Both maps are replaced inside a single withRecords call, so families and sources
            // change together.
            store.withRecords { fam, src ->
                fam.clear(); fam.putAll(families)
                src.clear(); src.putAll(sources)
            }
            if (mode != null) store.sourceMode = mode
            // The store now mirrors the file, even though decayed entries were dropped, so
            // persistIfDirty will not rewrite it until something changes.
            store.markClean()
        } catch (e: Exception) {
            // corrupt reads as empty — never crashes
            logger.warn("router health file unreadable; starting from defaults", e)
            // Only the records are cleared and the source mode is left as is. Marking dirty lets
            // the next persistIfDirty overwrite the unreadable file.
            store.withRecords { fam, src -> fam.clear(); src.clear() }
            store.markDirty()
        }
    }

    /** Save only when the in-memory state changed. */
    fun persistIfDirty() {
        if (store.dirty) persist()
    }

    /** Serialise and replace the file through a temp file and rename. */
    fun persist() {
        // Clearing the flag before serialising means any change made after this snapshot sets
        // dirty again and is saved on a later call.
        val payload = store.withRecords { families, sources ->
            store.markClean()
            MiniJson.stringify(
                JsonObject(
                    linkedMapOf(
                        "schema" to JsonNumber.of(SCHEMA),
                        "savedAtMs" to JsonNumber.of(clock.nowMs()),
                        "sourceMode" to JsonString(store.sourceMode.wire),
                        "families" to JsonObject(
                            families.toSortedMap().mapValues {
                                writeFamily(it.value)
                            },
                        ),
                        "sources" to JsonObject(
                            sources.toSortedMap().mapValues {
                                writeSource(it.value)
                            },
                        ),
                    ),
                ),
            )
        }
        try {
            file.parentFile?.mkdirs()
            // The temp file sits beside the target, so the rename stays within one directory.
            val tmp = File(
                file.parentFile, file.name +
                    ".tmp",
            )
            FileOutputStream(tmp).use {
                it.write(payload.toByteArray(Charsets.UTF_8))
                it.flush()
                // The sync pushes the bytes to storage before the rename puts them under the
                // target name.
                it.fd.sync()
            }
            if (!tmp.renameTo(file)) {
                // some filesystems refuse replacing an existing file:
                // delete it and retry
                file.delete()
                // Between the delete and this retry the target does not exist, and a failed retry
                // leaves the data only in the temp file.
                if (!tmp.renameTo(file)) throw IOException("rename failed")
            }
        } catch (e: Exception) {
            // This restores the dirty flag cleared inside withRecords, so the next persistIfDirty
            // tries again.
            store.markDirty()
            logger.warn("router health not saved", e)
        }
    }

    // ── encoding ─────────────────────────────────────────────────────

    private fun writeFamily(
        r: HealthStore.FamilyRecord,
    ): JsonObject = JsonObject(
        linkedMapOf(
            "ewmaBytesPerSec" to jsonNumberOrNull(r.ewmaBytesPerSec),
            "ewmaTtfbMs" to jsonNumberOrNull(r.ewmaTtfbMs),
            "ewmaPageBytes" to jsonNumberOrNull(r.ewmaPageBytes),
            "pageMs" to JsonArray(r.pageMs.map { JsonNumber.of(it) }),
            "ttfbMs" to JsonArray(r.ttfbMs.map { JsonNumber.of(it) }),
            "samples" to JsonNumber.of(r.samples.toLong()),
            "cap" to JsonNumber.of(r.aimd.cap.toLong()),
            "pausedUntilMs" to JsonNumber.of(r.aimd.pausedUntilMs),
            "windowStartMs" to JsonNumber.of(r.aimd.windowStartMs),
            "windowSuccesses" to JsonNumber.of(r.aimd.windowSuccesses.toLong()),
            "windowTransient" to JsonBool(r.aimd.windowTransient),
            "lastEventAtMs" to JsonNumber.of(r.aimd.lastEventAtMs),
            "circuitOpen" to JsonBool(r.circuit.open),
            "openUntilMs" to JsonNumber.of(r.circuit.openUntilMs),
            "reopenCount" to JsonNumber.of(r.circuit.reopenCount.toLong()),
            "consecutiveFailures" to JsonNumber.of(r.circuit.consecutiveFailures.toLong()),
            "outcomes" to JsonString(
                r.circuit.outcomes
                    .joinToString(separator = "") { if (it) "1" else "0" },
            ),
            "closedSinceMs" to JsonNumber.of(r.circuit.closedSinceMs),
            "updatedAtMs" to JsonNumber.of(r.updatedAtMs),
        ),
    )

    /**
     * Outcome lists are written as one character per entry in order, so [true, false, true]
     * becomes "101". A null family or error class is written as JSON null.
     */
    private fun writeSource(r: HealthStore.SourceRecord): JsonObject =
        JsonObject(
            linkedMapOf(
                "ewmaResolveMs" to jsonNumberOrNull(r.ewmaResolveMs),
                "resolveOutcomes" to JsonString(
                    r.resolveOutcomes.joinToString(
                        separator = "",
                    ) { if (it) "1" else "0" },
                ),
                "family" to (r.family?.let { JsonString(it) } ?: JsonNull),
                "lastErrorClass" to (r.lastErrorClass
                    ?.let { JsonString(it.wire) } ?: JsonNull),
                "updatedAtMs" to JsonNumber.of(r.updatedAtMs),
            ),
        )

    /** Missing or non-finite values are written as null. */
    private fun jsonNumberOrNull(value: Double?): JsonValue =
        if (value == null || value.isInfinite() || value.isNaN()) JsonNull
        else JsonNumber.of(value)

    // ── decoding ─────────────────────────────────────────────────────

    private fun JsonObject.long(key: String): Long =
        (this[key] as JsonNumber).toLongOrNull() ?: error(key)

    /**
     * A missing or null value reads as null. Non-finite values, written as null by
     * jsonNumberOrNull, therefore come back as null rather than NaN or infinity.
     */
    private fun JsonObject.double(key: String): Double? =
        (this[key] as? JsonNumber)?.toDouble()

    /**
     * This reverses the bit string, so "101" reads back as [true, false, true] and "" reads as an
     * empty list. A non-string value or any character other than '0' or '1' throws, which fails
     * the whole load.
     */
    private fun outcomeBits(value: JsonValue?): List<Boolean> =
        (value as JsonString).value.map {
            when (it) {
                '1' -> true
                '0' -> false
                else -> error("bad outcome bit")
            }
        }

    /** @return null if the serialised cap is below 1. */
    private fun readFamily(o: JsonObject): HealthStore.FamilyRecord? {
        // The cap is checked before any other field is read. A cap of 0 returns null, and load
        // skips just that family while keeping the others.
        val cap = o.long("cap").toInt()
        if (cap < 1) return null
        // Each takeLast keeps the newest entries. For example, 30 stored pageMs values with
        // durationWindow 20 leave the last 20. A non-integer element makes the !! throw and aborts
        // the load.
        return HealthStore.FamilyRecord(
            ewmaBytesPerSec = o.double("ewmaBytesPerSec"),
            ewmaTtfbMs = o.double("ewmaTtfbMs"),
            ewmaPageBytes = o.double("ewmaPageBytes"),
            pageMs = ArrayDeque(
                (o["pageMs"] as JsonArray).items.map {
                    (it as JsonNumber).toLongOrNull()!! }
                    .takeLast(policy.health.durationWindow),
            ),
            ttfbMs = ArrayDeque(
                (o["ttfbMs"] as JsonArray).items.map {
                    (it as JsonNumber).toLongOrNull()!! }
                    .takeLast(policy.health.durationWindow),
            ),
            samples = o.long("samples").toInt(),
            aimd = AimdState(
                cap = cap,
                pausedUntilMs = o.long("pausedUntilMs"),
                windowStartMs = o.long("windowStartMs"),
                windowSuccesses = o.long("windowSuccesses").toInt(),
                windowTransient = (o["windowTransient"] as JsonBool).value,
                lastEventAtMs = o.long("lastEventAtMs"),
            ),
            circuit = CircuitState(
                open = (o["circuitOpen"] as JsonBool).value,
                openUntilMs = o.long("openUntilMs"),
                reopenCount = o.long("reopenCount").toInt(),
                consecutiveFailures = o.long("consecutiveFailures").toInt(),
                outcomes = outcomeBits(o["outcomes"])
                    .takeLast(policy.circuit.windowSize),
                closedSinceMs = o.long("closedSinceMs"),
            ),
            updatedAtMs = o.long("updatedAtMs"),
        )
    }

    /**
     * A missing or null family reads as null, and an unknown lastErrorClass wire value also reads
     * as null rather than failing.
     */
    private fun readSource(o: JsonObject): HealthStore.SourceRecord =
        HealthStore.SourceRecord(
            ewmaResolveMs = o.double("ewmaResolveMs"),
            resolveOutcomes = ArrayDeque(
                outcomeBits(o["resolveOutcomes"])
                    .takeLast(policy.health.sourceResolveWindow),
            ),
            family = (o["family"] as? JsonString)?.value,
            lastErrorClass = (o["lastErrorClass"] as? JsonString)?.value
                ?.let { wire -> ErrorClass.values().firstOrNull {
                    it.wire == wire } },
            updatedAtMs = o.long("updatedAtMs"),
        )

    companion object {
        // This value is written on every save and required on load. A file declaring any other
        // value is discarded.
        const val SCHEMA = 1L
    }
}
