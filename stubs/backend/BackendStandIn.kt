// Stand-in for the app backend (not app code): an HTTPS server on loopback (OkHttp mockwebserver) that
// answers the app's API routes and serves the page images, all computed from the BackendLibrary it is
// given. Tests and the start command run it in their own process and hand `apiBase` to the app's
// configure(); the engine tokens and borrowed access tokens it accepts are the ones it issued.
package stubs.backend

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit.MILLISECONDS
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.MiniJson
import okhttp3.HttpUrl
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer

class BackendStandIn(
    val library: BackendLibrary,
    /** The `apikey` every API route requires. */
    val anonKey: String = newToken("anon_"),
    /** The server's time (token windows, `expires_at`); a test may share its fake clock. */
    private val clock: () -> Long = System::currentTimeMillis,
) : Closeable {

    /** Sent as `api_features`. Without "steering-v1" the pages route ignores prefer/exclude/release_only,
     *  without "alternatives" it lists none, without "variants-v1" the manifest ignores `variants=1`. */
    @Volatile
    var features: Set<String> = setOf("engine-token-v1", "alternatives", "steering-v1", "variants-v1")

    /** An engine-token grant as the renew route sends it (times in epoch ms). */
    data class Grant(val token: String, val expiresAtMs: Long, val renewAfterMs: Long, val absoluteExpiresAtMs: Long)

    /** A recorded `POST /api/offline-diagnostics`. */
    data class Diagnostic(val seriesId: Long, val chapterId: Long?, val stage: String?, val errorClass: String?, val message: String?)

    private class Issued(val grant: Grant, val lifetimeMs: Long, val renewInMs: Long)

    private val server = MockWebServer()
    private val grants = ConcurrentHashMap<String, Issued>()
    private val borrowed: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val routeFaults = CopyOnWriteArrayList<Pair<Regex, Fault>>()
    private val diagnosticLog = CopyOnWriteArrayList<Diagnostic>()
    private val requestLog = CopyOnWriteArrayList<RecordedRequest>()

    val diagnostics: List<Diagnostic> get() = diagnosticLog.toList()

    /** Every request received so far, in order (bodies unread). */
    val requests: List<RecordedRequest> get() = requestLog.toList()

    val port: Int get() = server.port

    /** What the app's `configure({apiBase})` takes: `https://localhost:<port>`, no trailing slash. */
    val apiBase: String get() = "https://localhost:${server.port}"

    /** Installs trust (BackendTrust.install) and listens on the loopback address, any free port. */
    fun start(): BackendStandIn {
        BackendTrust.install()
        server.useHttps(BackendTrust.serverCertificates.sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    override fun close() {
        // The socket is closed first; an answer still held by a fault's delay may outlast
        // MockWebServer's 5 s wait for its queue, and then it gives up: nothing is left listening.
        try {
            server.shutdown()
        } catch (e: IOException) {
            System.err.println("backend stand-in: ${e.message}")
        }
    }

    /** Issues a new engine token (what JS would hand to `storeEngineToken`). */
    fun mintGrant(
        lifetimeMs: Long = 14 * DAY_MS,
        renewInMs: Long = 7 * DAY_MS,
        absoluteInMs: Long = 60 * DAY_MS,
    ): Grant {
        val now = clock()
        val absolute = now + absoluteInMs
        return issue(now, absolute, lifetimeMs, renewInMs)
    }

    /** Issues a borrowed access token, accepted as `Authorization: Bearer <token>`. */
    fun borrowedToken(): String = newToken("mvat_").also { borrowed += it }

    /** Spoils the next requests whose path contains a match of [path] (after their auth check). */
    fun failRequests(path: Regex, fault: Fault) {
        routeFaults += path to fault
    }

    private fun issue(now: Long, absolute: Long, lifetimeMs: Long, renewInMs: Long): Grant {
        val expires = minOf(now + lifetimeMs, absolute)
        val grant = Grant(newToken("mvet_"), expires, minOf(now + renewInMs, expires), absolute)
        grants[grant.token] = Issued(grant, lifetimeMs, renewInMs)
        return grant
    }

    private fun liveGrant(token: String?): Issued? {
        val issued = grants[token ?: return null] ?: return null
        return issued.takeIf { clock() < it.grant.expiresAtMs && clock() < it.grant.absoluteExpiresAtMs }
    }

    // ---- dispatch ---------------------------------------------------------------------------

    private fun answer(request: RecordedRequest): MockResponse {
        requestLog += request
        val url = request.requestUrl ?: return error(400, "bad-request", "No request URL.")
        val s = url.pathSegments
        if (s.size == 3 && s[0] == "img") return image(request, s)
        if (request.getHeader("apikey") != anonKey) return error(401, "invalid-api-key", "Unknown apikey.")
        val token = request.getHeader(ENGINE_TOKEN_HEADER)
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val credentialOk = if (token != null) liveGrant(token) != null else bearer != null && bearer in borrowed
        if (!credentialOk) return error(401, "invalid-credential", "Missing, unknown or expired credential.")
        val fault = routeFaults.firstOrNull { it.first.containsMatchIn(url.encodedPath) && it.second.take() }?.second
        return spoiled(fault) {
            when {
                s.size == 4 && s[0] == "api" && s[1] == "chapters" && s[3] == "pages" ->
                    s[2].toLongOrNull()?.let { pages(url, it) } ?: error(404, "chapter-not-found", "Bad chapter id.")
                s.size == 4 && s[0] == "api" && s[1] == "series" && s[3] == "offline-manifest" ->
                    s[2].toLongOrNull()?.let { manifest(url, it) } ?: error(404, "series-not-found", "Bad series id.")
                s == listOf("api", "offline", "engine-token", "renew") -> renew(token)
                s == listOf("api", "offline-diagnostics") -> diagnostic(request)
                else -> error(404, "not-found", "No route ${url.encodedPath}.")
            }
        }
    }

    private fun pages(url: HttpUrl, chapterId: Long): MockResponse {
        val chapter = library.chapterOf(chapterId) ?: return error(404, "chapter-not-found", "No chapter $chapterId.")
        val steering = "steering-v1" in features
        val excludedReleases = url.queryParameterValues("exclude_release").mapNotNull { it?.toLongOrNull() }.toSet()
        val excludedSources = url.queryParameterValues("exclude_source").toSet()
        val preferRelease = url.queryParameter("prefer_release")?.toLongOrNull()
        val preferSource = url.queryParameter("prefer_source")
        val open = chapter.releases.filter {
            it.available && (!steering || (it.id !in excludedReleases && it.source !in excludedSources))
        }
        val chosen = if (steering && url.queryParameter("release_only") == "1") {
            open.firstOrNull { it.id == (preferRelease ?: chapterId) }
                ?: return error(404, "release-unavailable", "Release ${preferRelease ?: chapterId} is not available.")
        } else {
            (if (steering) open.firstOrNull { it.id == preferRelease } ?: open.firstOrNull { it.source == preferSource } else null)
                ?: open.firstOrNull { it.id == chapterId } ?: open.firstOrNull()
                ?: return error(404, "no-source", "No readable source is available for chapter $chapterId.")
        }
        val alternatives = open.filter { it !== chosen }.map { mapOf("chapter_id" to it.id, "source" to it.source) }
        return json(200, jsonOf(
            "pages" to List(chosen.pages) { pageUrl(chosen, it) },
            "resolved_chapter_id" to chosen.id,
            "resolved_source" to chosen.source,
            "page_dimensions" to List(chosen.pages) { mapOf("width" to chosen.width, "height" to chosen.height) },
            "page_headers" to chosen.headers,
            "alternatives" to alternatives.takeIf { "alternatives" in features },
            "expires_at" to iso(clock() + chosen.expiresInMs),
            "api_features" to features.toList(),
        ))
    }

    private fun pageUrl(release: Release, index: Int): String = HttpUrl.Builder()
        .scheme("https").host(release.host).port(server.port)
        .addPathSegments("img/${release.id}/$index.${if (release.format == "png") "png" else "jpg"}")
        .build().toString()

    private fun manifest(url: HttpUrl, seriesId: Long): MockResponse {
        val series = library.series.firstOrNull { it.id == seriesId } ?: return error(404, "series-not-found", "No series $seriesId.")
        val limit = url.queryParameter("chapter_limit")?.toIntOrNull()?.coerceAtLeast(0) ?: Int.MAX_VALUE
        val variants = url.queryParameter("variants") == "1" && "variants-v1" in features
        val chapters = series.chapters.take(limit).map { c ->
            val releases = c.releases.filter { it.available }
            jsonOf(
                "id" to c.id,
                "chapter_key" to c.key,
                "page_count" to (releases.firstOrNull() ?: c.releases.firstOrNull())?.pages,
                "chapter_number" to c.number,
                "published_at" to c.publishedAt,
                "variants" to releases.map { mapOf("chapter_id" to it.id, "source" to it.source) }.takeIf { variants },
            )
        }
        return json(200, jsonOf(
            "series" to mapOf("id" to series.id, "title" to series.title, "is_favorite" to series.favorite),
            "chapters" to chapters,
            "available_total" to series.chapters.size,
            "api_features" to features.toList(),
        ))
    }

    // The old token is spent: a renewed grant replaces it, keeping its absolute expiry.
    private fun renew(token: String?): MockResponse {
        val old = liveGrant(token)?.takeIf { grants.remove(token, it) }
            ?: return error(401, "invalid-engine-token", "Renewal needs a current engine token.")
        val g = issue(clock(), old.grant.absoluteExpiresAtMs, old.lifetimeMs, old.renewInMs)
        return json(200, jsonOf(
            "token" to g.token,
            "expires_at" to iso(g.expiresAtMs),
            "renew_after" to iso(g.renewAfterMs),
            "absolute_expires_at" to iso(g.absoluteExpiresAtMs),
        ))
    }

    private fun diagnostic(request: RecordedRequest): MockResponse {
        val o = runCatching { MiniJson.parse(request.body.clone().readUtf8()) as? JsonObject }.getOrNull()
        val seriesId = (o?.get("series_id") as? JsonNumber)?.toLongOrNull()?.takeIf { it > 0 }
            ?: return error(400, "invalid-diagnostic", "A diagnostic needs a positive series_id.")
        diagnosticLog += Diagnostic(
            seriesId, (o["chapter_id"] as? JsonNumber)?.toLongOrNull(),
            (o["stage"] as? JsonString)?.value, (o["error_class"] as? JsonString)?.value, (o["message"] as? JsonString)?.value,
        )
        return json(200, jsonOf("ok" to true))
    }

    private fun image(request: RecordedRequest, s: List<String>): MockResponse {
        val release = library.release(s[1].toLongOrNull() ?: -1L)
        val index = s[2].substringBefore('.').toIntOrNull()
        if (release == null || index == null || index !in 0 until release.pages) return error(404, "page-not-found", "No page ${s[1]}/${s[2]}.")
        val fault = listOfNotNull(release.pageFaults[index], release.fault).firstOrNull { it.take() }
        return spoiled(fault) {
            if (release.headers.any { (name, value) -> request.getHeader(name) != value }) {
                error(403, "missing-page-headers", "The page needs its page_headers.")
            } else {
                MockResponse()
                    .setHeader("Content-Type", if (release.format == "png") "image/png" else "image/jpeg")
                    .setBody(Buffer().write(PageImages.bytes(release, index)))
            }
        }
    }

    /** [fault] (already taken) replaces the answer or alters how it is sent. */
    private fun spoiled(fault: Fault?, answer: () -> MockResponse): MockResponse {
        val f = fault ?: return answer()
        val response = if (f.status !in 200..299 || f.body != null) {
            MockResponse().setResponseCode(f.status).setHeader("Content-Type", f.contentType)
                .setBody(f.body ?: MiniJson.stringify(errorJson(f.code ?: "http-${f.status}", "Stand-in fault ${f.status}.")))
        } else {
            answer()
        }
        f.retryAfterSeconds?.let { response.setHeader("Retry-After", it) }
        if (f.noLength) response.getBody()?.let { response.setChunkedBody(it, 8192) }
        if (f.headersDelayMs > 0) response.setHeadersDelay(f.headersDelayMs, MILLISECONDS)
        if (f.stallMs > 0) response.getBody()?.let { response.throttleBody(it.size / 2 + 1, f.stallMs, MILLISECONDS) }
        if (f.truncate) response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
        return response
    }

    private fun json(status: Int, body: JsonValue): MockResponse = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(MiniJson.stringify(body))

    private fun error(status: Int, code: String, message: String): MockResponse = json(status, errorJson(code, message))

    private fun errorJson(code: String, message: String) = jsonOf("code" to code, "error" to code, "message" to message)

    private fun iso(epochMs: Long): String = Instant.ofEpochMilli(epochMs).toString()

    companion object {
        const val ENGINE_TOKEN_HEADER = "X-MV-Engine-Token"
        private const val DAY_MS = 86_400_000L
        private val random = SecureRandom()

        private fun newToken(prefix: String): String =
            prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))
    }
}
