// Stand-in for the app backend (not app code): the catalogue BackendStandIn serves. The test or the
// run builds it, with the Kotlin builder below or from a JSON file (fromJson); nothing is fixed here.
package stubs.backend

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonBool
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.MiniJson

/** Series → chapters → releases (one source each) → pages. */
class BackendLibrary {
    val series: MutableList<Series> = CopyOnWriteArrayList()

    fun series(id: Long, title: String = "Series $id", favorite: Boolean = false, build: Series.() -> Unit = {}): Series =
        Series(id, title, favorite).also { series += it }.apply(build)

    /** The chapter whose id, or one of whose release ids, is [id]. */
    fun chapterOf(id: Long): Chapter? =
        series.flatMap { it.chapters }.firstOrNull { c -> c.id == id || c.releases.any { it.id == id } }

    fun release(id: Long): Release? = series.flatMap { it.chapters }.flatMap { it.releases }.firstOrNull { it.id == id }

    companion object {
        /**
         * `{"series":[{"id","title","is_favorite","chapters":[{"id","number","key","published_at",
         * "releases":[{"id","source","pages","width","height","format","host","expires_in_ms",
         * "available","headers":{},"fault":{…},"page_faults":{"<index>":{…}}}]}]}]}`; a fault is
         * `{"status","code","retry_after","body","content_type","times","truncate","no_length",
         * "headers_delay_ms","stall_ms"}`. Absent keys take the builder's defaults.
         */
        fun fromJson(text: String): BackendLibrary = BackendLibrary().apply {
            for (s in (MiniJson.parse(text) as JsonObject).list("series")) {
                series(s.long("id")!!, s.str("title") ?: "Series ${s.long("id")}", s.bool("is_favorite") ?: false) {
                    for (c in s.list("chapters")) {
                        chapter(c.long("id")!!, c.str("number"), c.str("key"), c.str("published_at")) {
                            for (r in c.list("releases")) {
                                release(
                                    r.str("source")!!, r.long("pages")!!.toInt(), r.long("id"),
                                    r.long("width")?.toInt() ?: 800, r.long("height")?.toInt() ?: 1200,
                                    r.str("format") ?: "jpeg", r.str("host") ?: "localhost",
                                    r.long("expires_in_ms") ?: 3_600_000L,
                                    (r["headers"] as? JsonObject)?.fields?.mapValues { (it.value as JsonString).value }.orEmpty(),
                                ).apply {
                                    available = r.bool("available") ?: true
                                    fault = (r["fault"] as? JsonObject)?.let(::faultOf)
                                    (r["page_faults"] as? JsonObject)?.fields?.forEach { (k, v) -> pageFaults[k.toInt()] = faultOf(v as JsonObject) }
                                }
                            }
                        }
                    }
                }
            }
        }

        private fun faultOf(f: JsonObject) = Fault(
            f.long("status")?.toInt() ?: 200, f.str("code"), f.long("retry_after"), f.str("body"),
            f.str("content_type") ?: "application/json", f.long("times")?.toInt() ?: Int.MAX_VALUE,
            f.bool("truncate") ?: false, f.bool("no_length") ?: false,
            f.long("headers_delay_ms") ?: 0L, f.long("stall_ms") ?: 0L,
        )

        private fun JsonObject.list(key: String) = (this[key] as? JsonArray)?.items.orEmpty().map { it as JsonObject }
        private fun JsonObject.str(key: String) = (this[key] as? JsonString)?.value
        private fun JsonObject.long(key: String) = (this[key] as? JsonNumber)?.toLongOrNull()
        private fun JsonObject.bool(key: String) = (this[key] as? JsonBool)?.value
    }
}

class Series(val id: Long, val title: String, val favorite: Boolean) {
    val chapters: MutableList<Chapter> = CopyOnWriteArrayList()

    /** [key] defaults to `s<series>-c<number>`, [number] to the position (1-based). */
    fun chapter(id: Long, number: String? = null, key: String? = null, publishedAt: String? = null, build: Chapter.() -> Unit): Chapter {
        val n = number ?: (chapters.size + 1).toString()
        return Chapter(id, n, key ?: "s${this.id}-c$n", publishedAt)
            .also { chapters += it }.apply(build)
    }
}

class Chapter(val id: Long, val number: String, val key: String, val publishedAt: String?) {
    val releases: MutableList<Release> = CopyOnWriteArrayList()

    /**
     * One release of this chapter from [source]. The first release's id defaults to the chapter's id;
     * later ones need their own. [host] is the page URLs' host name (loopback: `localhost`, or the
     * loopback address for a second host family).
     */
    fun release(
        source: String,
        pages: Int,
        id: Long? = null,
        width: Int = 800,
        height: Int = 1200,
        format: String = "jpeg",
        host: String = "localhost",
        expiresInMs: Long = 3_600_000L,
        headers: Map<String, String> = emptyMap(),
    ): Release {
        val releaseId = id ?: this.id.takeIf { releases.isEmpty() } ?: error("release of chapter ${this.id} from $source needs an id")
        return Release(releaseId, source.lowercase(), pages, width, height, format, host, expiresInMs, headers).also { releases += it }
    }
}

/** A release; its pages are images of [width]×[height] in [format] ("jpeg" or "png"). */
class Release(
    val id: Long,
    val source: String,
    val pages: Int,
    val width: Int,
    val height: Int,
    val format: String,
    val host: String,
    val expiresInMs: Long,
    /** Sent as `page_headers`; an image request without all of them is answered 403. */
    val headers: Map<String, String>,
) {
    /** An unavailable release is never chosen by the pages route (none left → 404 "no-source"). */
    @Volatile var available: Boolean = true

    /** Applied to every page image of the release, unless the page has its own in [pageFaults]. */
    @Volatile var fault: Fault? = null
    val pageFaults: MutableMap<Int, Fault> = ConcurrentHashMap()
}

/**
 * How a response is spoiled, for the next [times] matching requests. A [status] outside 2xx, or a
 * [body], replaces the answer (default body `{"code","error","message"}` with [code]); `retry_after`
 * adds Retry-After (seconds). [truncate] cuts the body halfway with the connection, [noLength] sends it
 * chunked (no Content-Length), [headersDelayMs] delays the first byte, [stallMs] pauses after the first
 * half of the body.
 */
class Fault(
    val status: Int = 200,
    val code: String? = null,
    val retryAfterSeconds: Long? = null,
    val body: String? = null,
    val contentType: String = "application/json",
    times: Int = Int.MAX_VALUE,
    val truncate: Boolean = false,
    val noLength: Boolean = false,
    val headersDelayMs: Long = 0L,
    val stallMs: Long = 0L,
) {
    private val left = AtomicInteger(times)

    /** Whether this fault still applies, using up one of its times. */
    fun take(): Boolean = left.getAndUpdate { if (it > 0) it - 1 else 0 } > 0
}

internal fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associateTo(LinkedHashMap()) { (k, v) -> k to jsonValue(v) })

internal fun jsonValue(v: Any?): JsonValue = when (v) {
    is JsonValue -> v
    is String -> JsonString(v)
    is Boolean -> JsonBool(v)
    is Int -> JsonNumber.of(v)
    is Long -> JsonNumber.of(v)
    is Map<*, *> -> JsonObject(v.entries.associateTo(LinkedHashMap()) { (k, x) -> k.toString() to jsonValue(x) })
    is Iterable<*> -> JsonArray(v.map(::jsonValue))
    else -> error("not JSON: $v")
}
