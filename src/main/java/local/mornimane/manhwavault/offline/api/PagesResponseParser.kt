/*
 * Turns the pages endpoint's status and JSON body into an ApiResult holding a ResolvedChapter.
 * parse decodes the body with MiniJson and requires a non-empty list of string page URLs. It then
 * fills the optional parts (page sizes, request headers, alternative releases, expiry and feature
 * flags) through helpers that drop bad entries instead of failing. Only an undecodable body or a
 * bad page list ends in failure. parseFeatures and parseAlternatives are public and can be used on
 * their own.
 */
package local.mornimane.manhwavault.offline.api

import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.JsonFormatException
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.PageDim
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SelectedBy

/** Parses the pages API response. */
object PagesResponseParser {
    const val UNKNOWN_SOURCE = "unknown"
    /**
     * Matches header names made only of HTTP token characters; names with spaces, colons or other
     * separators are dropped in parseHeaders.
     */
    private val HEADER_NAME = Regex("^[!#$%&'*+.^_`|~0-9A-Za-z-]+$")

    fun parse(
        requestedChapterId: Long,
        status: Int,
        body: String,
        nowMs: Long,
    ): ApiResult<ResolvedChapter> {
        // A syntax error and a root that is not an object end in the same malformed result, so
        // callers cannot tell them apart.
        val root = try {
            MiniJson.parse(body).asObject()
        } catch (_: JsonFormatException) {
            return ApiErrorMapper.malformed(status, "pages")
        } ?: return ApiErrorMapper.malformed(status, "pages")

        val rawPages = root.get("pages").asArray()
            ?: return invalidPages(status, "The pages response has no page list.")
        // An empty list gets its own empty-pages code, separate from invalid-pages, though both
        // are permanent for the release.
        if (rawPages.items.isEmpty()) {
            return ApiResult.Failed(
                ErrorClass.RELEASE_PERMANENT, status, "empty-pages",
                null,
                "The release has no pages.",
            )
        }
        val pages = ArrayList<String>(rawPages.items.size)
        // One non-string or blank entry fails the whole response; skipping it instead would shift
        // later pages against page_dimensions, which parseDimensions reads by index.
        for (item in rawPages.items) {
            val url = (item as? JsonString)?.value
            if (url == null || url.isBlank()) {
                return invalidPages(status, "The page list has an invalid entry.")
            }
            pages += PageUrlNormalizer.normalize(url)
        }

        // The server may pick a different release than the one requested; without a usable
        // resolved_chapter_id, the requested id is used as the selected one.
        val selected = root.get("resolved_chapter_id").asPositiveIdOrNull() ?: requestedChapterId
        val source = ApiRoutes.normalizedSource(root.get("resolved_source").asStringOrNull()) ?: UNKNOWN_SOURCE
        val features = parseFeatures(root)

        return ApiResult.Ok(
            ResolvedChapter(
                requestedChapterId,
                ReleaseRef(selected, source),
                pages,
                parseDimensions(root.get("page_dimensions"), pageCount = pages.size),
                parseHeaders(root.get("page_headers")),
                parseAlternatives(root.get("alternatives"), selected),
                ServerTime.epochMsOrNull(root.get("expires_at")),
                nowMs,
                SelectedBy.SERVER.wire,
                features,
            ),
        )
    }

    /**
     * Keeps trimmed, non-empty string entries of api_features as a set, so duplicates collapse;
     * e.g. [" a ", 3, "", "a"] becomes {"a"}, and a missing list gives an empty set.
     */
    fun parseFeatures(json: JsonObject): Set<String> =
        json.get("api_features").asArray()?.items
            ?.mapNotNull { (it as? JsonString)?.value?.trim()?.takeIf { value -> value.isNotEmpty() } }
            ?.toSet()
            ?: emptySet()

    private fun invalidPages(status: Int, message: String): ApiResult.Failed =
        ApiResult.Failed(
            ErrorClass.RELEASE_PERMANENT, status, "invalid-pages",
            null,
            message,
        )

    private fun parseDimensions(value: JsonValue?, pageCount: Int): List<PageDim?> {
        val entries = value.asArray()?.items ?: emptyList()
        // Always yields exactly pageCount entries: extra dimension entries are ignored and missing
        // ones become null, e.g. 3 pages with 2 entries give a null third.
        return List(pageCount) { index ->
            val item = entries.getOrNull(index).asObject()
            val width = item?.get("width").asLongOrNull()
            val height = item?.get("height").asLongOrNull()
            // Both sides must be positive and fit in Int before toInt, otherwise the page's size
            // is treated as unknown.
            if (width != null && height != null && width > 0 && height > 0 &&
                width <= Int.MAX_VALUE && height <= Int.MAX_VALUE
            ) {
                PageDim(width.toInt(), height.toInt())
            } else {
                null
            }
        }
    }

    private fun parseHeaders(value: JsonValue?): Map<String, String> {
        val headers = value.asObject() ?: return emptyMap()
        return buildMap {
            // Entries are dropped one by one, so one bad header does not discard the rest.
            headers.fields.forEach { (name, node) ->
                val headerValue = node.asStringOrNull() ?: return@forEach
                if (!HEADER_NAME.matches(name)) return@forEach
                // CR, LF or NUL in a value could split or end the header line when it is sent, so
                // such values are skipped.
                if (headerValue.any { it == '\r' || it == '\n' || it == '\u0000' }) return@forEach
                put(name, headerValue)
            }
        }
    }

    fun parseAlternatives(value: JsonValue?, resolvedId: Long?): List<ReleaseRef> {
        val entries = value.asArray()?.items ?: return emptyList()
        val seen = HashSet<Long>()
        // Seeding with the selected id keeps the chosen release out of the alternatives; e.g.
        // resolved 10 with entries 10, 11, 11 yields only 11.
        resolvedId?.let(seen::add)
        val result = ArrayList<ReleaseRef>(entries.size)
        for (entry in entries) {
            val obj = entry.asObject() ?: continue
            // id is read only when get returns null for chapter_id; a present but unusable
            // chapter_id skips the entry.
            val id = (obj.get("chapter_id") ?: obj.get("id")).asPositiveIdOrNull() ?: continue
            val source = ApiRoutes.normalizedSource(obj.get("source").asStringOrNull()) ?: continue
            if (seen.add(id)) result += ReleaseRef(id, source)
        }
        return result
    }
}
