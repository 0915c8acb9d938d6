/*
 * Parses an offline manifest response body into a ServerManifest, and returns the ApiErrorMapper
 * malformed result, tagged with the HTTP status, as soon as any required part is missing or has
 * the wrong shape. The root must be an object holding a "series" object and a "chapters" array.
 * Each chapter becomes a ManifestChapter, and PagesResponseParser handles its variants and the
 * root-level features. The series and chapters JSON are also serialized back to strings and stored
 * next to the parsed values.
 */
package local.mornimane.manhwavault.offline.api

import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.JsonFormatException
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.ManifestChapter
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.ServerManifest

object ManifestResponseParser {
    fun parse(status: Int, body: String): ApiResult<ServerManifest> {
        // A JsonFormatException and a root that is not an object both end in the same malformed
        // result.
        val root = try {
            MiniJson.parse(body).asObject()
        } catch (e: JsonFormatException) {
            null
        } ?: return ApiErrorMapper.malformed(status, "offline manifest")
        val series = root["series"].asObject() ?: return ApiErrorMapper.malformed(status, "offline manifest")
        val chaptersArray = root["chapters"].asArray() ?: return ApiErrorMapper.malformed(status, "offline manifest")
        // mapIndexed is inline, so the return inside the lambda leaves parse itself, and one bad
        // chapter rejects the whole manifest.
        val chapters = chaptersArray.items.mapIndexed { index, value ->
            val chapter = value.asObject() ?: return ApiErrorMapper.malformed(status, "offline manifest")
            // number is the position in the array, not a server field, so the third entry gets 2.
            // A missing chapter_key becomes empty, and a page_count that is missing or outside
            // 0..Int.MAX_VALUE becomes 0.
            ManifestChapter(
                id = chapter["id"].asPositiveIdOrNull() ?: return ApiErrorMapper.malformed(status, "offline manifest"),
                chapterKey = chapter["chapter_key"].asStringOrNull().orEmpty(),
                number = index,
                pageCount = chapter["page_count"].asLongOrNull()?.takeIf { it in 0L..Int.MAX_VALUE }?.toInt() ?: 0,
                variants = PagesResponseParser.parseAlternatives(chapter["variants"], null),
            )
        }
        // Falls back to the chapter count when the value is missing, negative or too large, so 5
        // chapters and no available_total gives 5.
        val availableTotal =
            root["available_total"].asLongOrNull()?.takeIf { it in 0L..Int.MAX_VALUE }?.toInt() ?: chapters.size
        return ApiResult.Ok(
            ServerManifest(
                seriesJson = MiniJson.stringify(series),
                chaptersJson = MiniJson.stringify(chaptersArray),
                availableTotal = availableTotal,
                isFavorite = series.isFavorite(),
                chapters = chapters,
                features = PagesResponseParser.parseFeatures(root),
            ),
        )
    }

    /**
     * Only an explicit JSON true counts, and a missing or non-boolean value gives false.
     */
    private fun JsonObject.isFavorite(): Boolean = this["is_favorite"].asBoolOrNull() == true
}
