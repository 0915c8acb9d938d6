/*
 * Turns persisted JSON values into JobSpec and SubscriptionSpec objects, checking every field it
 * reads and throwing InvalidSpec, whose message names the failing field, instead of filling in
 * defaults. Both parse and parseSubscription read one top-level object through EngineJson
 * accessors. The private helpers positiveId, arrayField and idList enforce the id and array rules
 * that both share. The parser keeps no state, so calls can run in any order.
 */
package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork
import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonNull
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.ReleaseRef

/**
 * Serialization-free parsers for the JSON shapes that persist engine state. A rejected spec
 * throws [InvalidSpec] rather than being coerced.
 */
object JobSpecParser {

    /**
     * This is the lenient lookup: it has no throw of its own and falls back to 0 when asLong gives
     * null. Because parse rejects any id that is not above 0, a result of 0 never matches an
     * accepted series id.
     */
    fun seriesIdOf(value: JsonValue): Long =
        EngineJson.asLong(EngineJson.asObject(value)?.get("seriesId")) ?: 0L

    fun parse(value: JsonValue): JobSpec {
        val o = EngineJson.asObject(value) ?: throw InvalidSpec("spec is not an object")
        // A missing or non-numeric schema also fails, since null is never equal to 1L.
        if (EngineJson.asLong(o["schema"]) != 1L) throw InvalidSpec("schema must be 1")
        val owner = EngineJson.asString(o["owner"]) ?: throw InvalidSpec("owner")
        if (!OfflineLayout.isValidOwner(owner)) throw InvalidSpec("owner")
        val seriesId = o["seriesId"].positiveId("seriesId")
        // Unlike ids, generation may be 0. Only negative values such as -1 are rejected.
        val generation = EngineJson.asLong(o["generation"])?.takeIf { it >= 0 }
            ?: throw InvalidSpec("generation")
        // The value must match a JobClass wire name exactly. Any other string throws rather than
        // mapping to a default class.
        val jobClass = EngineJson.asString(o["jobClass"])
            ?.let { v -> JobClass.entries.firstOrNull { it.wire == v } }
            ?: throw InvalidSpec("jobClass")
        val scope = EngineJson.asString(o["scope"])
            ?.takeIf { it == "sample" || it == "full" } ?: throw InvalidSpec("scope")
        val network = EngineJson.asString(o["network"])
            ?.let { v -> JobNetwork.entries.firstOrNull { it.wire == v } }
            ?: throw InvalidSpec("network")
        // Here the string must be non-empty, while parseSubscription accepts an empty ownerRoot.
        val ownerRoot = EngineJson.asString(o["ownerRoot"])?.takeIf { it.isNotEmpty() }
            ?: throw InvalidSpec("ownerRoot")
        val legacyOwnerRoot = EngineJson.asBool(o["legacyOwnerRoot"])
            ?: throw InvalidSpec("legacyOwnerRoot")
        val seriesTitle = EngineJson.asString(o["seriesTitle"]) ?: throw InvalidSpec("seriesTitle")
        val requestedAt = EngineJson.asString(o["requestedAt"]) ?: throw InvalidSpec("requestedAt")
        // An absent or JSON-null cover means no cover; anything else must be an object.
        val coverObject: JsonObject? =
            o["cover"]?.let { if (it is JsonNull) null else EngineJson.asObject(it) ?: throw InvalidSpec("cover") }
        val coverUrl = coverObject?.let {
            EngineJson.asString(it["url"])?.takeIf { u -> u.startsWith("https://") || u.startsWith("http://") }
                ?: throw InvalidSpec("cover.url")
        }
        val knownDone = idList(o["knownDone"], "knownDone")
        val existing = LinkedHashMap<Long, ExistingChapter>()
        // The existing field is required. If a chapterId appears twice, the later entry replaces
        // the earlier one, but the LinkedHashMap keeps the position where that key was first
        // inserted.
        for (e in arrayField(o["existing"], "existing")) {
            val item = EngineJson.asObject(e) ?: throw InvalidSpec("existing[]")
            val chapterId = item["chapterId"].positiveId("existing.chapterId")
            // Non-string pages become empty strings, so page positions stay aligned. Non-string
            // sourceExclusions are simply dropped.
            existing[chapterId] = ExistingChapter(
                resolvedSource = EngineJson.asString(item["resolvedSource"]),
                resolvedChapterId = EngineJson.asLong(item["resolvedChapterId"]),
                pages = EngineJson.asArray(item["pages"]).map { EngineJson.asString(it) ?: "" },
                sourceExclusions = EngineJson.asArray(item["sourceExclusions"]).mapNotNull { EngineJson.asString(it) },
            )
        }
        val repair = LinkedHashMap<Long, RepairChapter>()
        // The repair field is optional only when absent. A JSON null or any other non-array value
        // still throws, because arrayField checks for JsonArray.
        for (e in arrayField(o["repair"], "repair", required = false)) {
            val item = EngineJson.asObject(e) ?: throw InvalidSpec("repair[]")
            val chapterId = item["chapterId"].positiveId("repair.chapterId")
            val pageIndexes = EngineJson.asArray(item["pageIndexes"]).map {
                // Indexes must lie in 0 to 99999, so toInt cannot overflow. For example, 100000 or
                // -1 throws.
                EngineJson.asLong(it)?.takeIf { v -> v in 0 until 100_000 }?.toInt()
                    ?: throw InvalidSpec("repair.pageIndexes")
            }
            val fileUris = EngineJson.asArray(item["fileUris"]).map {
                EngineJson.asString(it) ?: throw InvalidSpec("repair.fileUris")
            }
            val release = EngineJson.releaseOf(item["release"]) ?: throw InvalidSpec("repair.release")
            // For example, pageIndexes [3, 7] with a single fileUri throws, and so does an empty
            // pageIndexes list.
            if (pageIndexes.isEmpty() || fileUris.size != pageIndexes.size)
                throw InvalidSpec("repair.fileUris must parallel pageIndexes")
            repair[chapterId] = RepairChapter(pageIndexes, fileUris, ReleaseRef(release.chapterId, release.source))
        }
        // An absent key yields null, which differs from an empty set parsed from an empty array. A
        // key that is present must hold an array of positive ids.
        val onlyChapterIds = o["onlyChapterIds"]?.let { idList(it, "onlyChapterIds").toSet() }
        val startChapterId = o["startChapterId"]?.positiveId("startChapterId")
        return JobSpec(
            owner = owner,
            ownerRoot = ownerRoot,
            legacyOwnerRoot = legacyOwnerRoot,
            seriesId = seriesId,
            generation = generation,
            jobClass = jobClass,
            scope = scope,
            startChapterId = startChapterId,
            network = network,
            seriesTitle = seriesTitle,
            coverUrl = coverUrl,
            coverHeaders = EngineJson.stringMapOf(coverObject?.get("headers")),
            knownDone = knownDone.toSet(),
            existing = existing,
            repair = repair,
            onlyChapterIds = onlyChapterIds,
            primarySource = EngineJson.asString(o["primarySource"]),
            requestedAt = requestedAt,
        )
    }

    /**
     * This applies the same checks as parse to the fields the two share. The differences are that
     * there is no schema check and ownerRoot may be empty.
     */
    fun parseSubscription(value: JsonValue): SubscriptionSpec {
        val o = EngineJson.asObject(value) ?: throw InvalidSpec("subscription is not an object")
        return SubscriptionSpec(
            seriesId = o["seriesId"].positiveId("seriesId"),
            generation = EngineJson.asLong(o["generation"])?.takeIf { it >= 0 }
                ?: throw InvalidSpec("generation"),
            favorite = EngineJson.asBool(o["favorite"]) ?: throw InvalidSpec("favorite"),
            autoUpdate = EngineJson.asBool(o["autoUpdate"]) ?: throw InvalidSpec("autoUpdate"),
            scope = EngineJson.asString(o["scope"])?.takeIf { it == "sample" || it == "full" }
                ?: throw InvalidSpec("scope"),
            startChapterId = o["startChapterId"]?.positiveId("startChapterId"),
            knownDone = idList(o["knownDone"], "knownDone").toSet(),
            ownerRoot = EngineJson.asString(o["ownerRoot"]) ?: throw InvalidSpec("ownerRoot"),
            legacyOwnerRoot = EngineJson.asBool(o["legacyOwnerRoot"])
                ?: throw InvalidSpec("legacyOwnerRoot"),
            seriesTitle = EngineJson.asString(o["seriesTitle"]) ?: throw InvalidSpec("seriesTitle"),
        )
    }

    /**
     * This extends the nullable type, so a missing key (null) fails with the field name just like
     * a zero or negative value does.
     */
    private fun JsonValue?.positiveId(field: String): Long =
        EngineJson.asLong(this)?.takeIf { it > 0 } ?: throw InvalidSpec(field)

    /**
     * A null value passes only when required is false. Any non-array value, including JsonNull,
     * throws.
     */
    private fun arrayField(value: JsonValue?, field: String, required: Boolean = true): List<JsonValue> {
        if (value == null && !required) return emptyList()
        if (value !is JsonArray) throw InvalidSpec(field)
        return value.items
    }

    private fun idList(value: JsonValue?, field: String): List<Long> =
        arrayField(value, field).map { it.positiveId(field) }

    /**
     * Extending IllegalArgumentException lets callers catch it as ordinary bad input. The message
     * holds only the field path.
     */
    class InvalidSpec(message: String) : IllegalArgumentException(message)
}
