/*
 * Turns a JSON snapshot string into an immutable view with per-series progress. parse reads the
 * root object through MiniJson and builds one SeriesProgressView for each object-valued entry
 * under "series", ordered by seriesId. Missing or mistyped fields fall back one by one to
 * defaults. Blank or unparseable text, or a root that is not an object, yields EMPTY.
 */
package local.mornimane.manhwavault.offline.notify

import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.MiniJson

/** Whole-snapshot view: owner, host, throughput and per-series progress. */
data class SnapshotView(
    val owner: String,
    val host: String,
    val bytesPerSec: Long,
    val series: List<SeriesProgressView>,
) {
    companion object {
        /**
         * Host "none" matches the default parse uses when "host" is absent.
         */
        val EMPTY = SnapshotView(owner = "", host = "none", bytesPerSec = 0, series = emptyList())

        /** Tolerant parse: any malformed field falls back to a safe default; a bad blob → [EMPTY]. */
        fun parse(json: String): SnapshotView {
            if (json.isBlank()) return EMPTY
            val root = try {
                // A root that parses but is not an object, such as an array, becomes null here and
                // then EMPTY; only IllegalArgumentException is caught.
                MiniJson.parse(json) as? JsonObject
            } catch (e: IllegalArgumentException) {
                null
            } ?: return EMPTY
            val seriesObj = root.get("series") as? JsonObject
            // A missing "series" gives an empty list, and entries whose value is not an object are
            // dropped.
            val series = seriesObj?.fields.orEmpty().mapNotNull { (key, value) ->
                val o = value as? JsonObject ?: return@mapNotNull null
                // The id comes from "seriesId", or else from the key: key "42" with no seriesId
                // gives 42, while key "abc" drops the entry.
                val id = o.long("seriesId") ?: key.toLongOrNull() ?: return@mapNotNull null
                SeriesProgressView(
                    seriesId = id,
                    state = o.string("state") ?: "queued",
                    committedChapters = o.int("committedChapters"),
                    totalChapters = o.int("totalChapters"),
                    pagesDone = o.long("pagesDone") ?: 0L,
                    pagesTotalEstimate = o.long("pagesTotalEstimate") ?: 0L,
                    sources = (o.get("sources") as? JsonArray)?.items?.mapNotNull { (it as? JsonString)?.value }
                        .orEmpty(),
                    nextRetryAtMs = o.long("nextRetryAtMs"),
                    message = o.string("message"),
                    seriesTitle = o.string("seriesTitle")?.takeIf { it.isNotBlank() },
                    activeChapterLabel = o.string("activeChapterLabel")?.takeIf { it.isNotBlank() },
                    awaitingSourceChapters = o.int("awaitingSourceChapters"),
                )
            }.sortedBy { it.seriesId }
            return SnapshotView(
                owner = root.string("owner").orEmpty(),
                host = root.string("host") ?: "none",
                bytesPerSec = root.long("bytesPerSec") ?: 0L,
                series = series,
            )
        }

        private fun JsonObject.string(key: String): String? = (get(key) as? JsonString)?.value
        private fun JsonObject.long(key: String): Long? = number(get(key))
        /**
         * Clamps to 0..Int.MAX_VALUE, so -3 becomes 0.
         */
        private fun JsonObject.int(key: String): Int = (long(key) ?: 0L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

        /** Integral value of a number; non-integral finite values are truncated, non-finite ones give null. */
        private fun number(value: JsonValue?): Long? {
            val n = value as? JsonNumber ?: return null
            // The double is used only when toLongOrNull gives null: 2.9 truncates to 2, and
            // infinities yield null.
            return n.toLongOrNull() ?: n.toDouble().takeIf { it.isFinite() }?.toLong()
        }
    }
}
