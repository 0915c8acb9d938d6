package local.mornimane.manhwavault.offline.api

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactHost
import expo.modules.ExpoReactHostFactory
import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.EngineDiagnostic
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.PageDim
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendLibrary
import stubs.backend.BackendStandIn
import stubs.backend.Fault

/** ManhwaVaultEngineAuth through the host stand-in, and the gateway it feeds, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class EngineAuthModuleTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val library = BackendLibrary().apply {
        series(5, "Solo Climb", favorite = true) {
            // Chapter 1001 has Alpha with 3 pages and Beta with 2 under release id 2001; chapter
            // 1002 has one release. Later tests expect the source names lowercased.
            chapter(1001) { release("Alpha", 3); release("Beta", 2, id = 2001) }
            chapter(1002) { release("alpha", 4) }
        }
    }
    private val backend = BackendStandIn(library).start()
    private lateinit var host: ReactHost
    /**
     * Fetched through obtain on each access rather than held in a field.
     */
    private val gateway get() = ApiGatewayImpl.obtain(context)

    @Before
    fun setUp() {
        host = ExpoReactHostFactory.getDefaultReactHost(context, emptyList())
        // The base ends with a slash and the key has surrounding spaces;
        // configureStoresTheTrimmedConfig expects both stripped.
        call("configure", mapOf("apiBase" to backend.apiBase + "/", "anonKey" to " ${backend.anonKey} ", "appVersion" to "1.2"))
    }

    @After
    fun tearDown() {
        host.destroy()
        backend.close()
    }

    private fun call(function: String, vararg args: Any?): Any? = host.call(MODULE, function, args.toList())

    private fun state(owner: String) = call("getAuthState", owner) as Map<*, *>

    /**
     * Timestamps are sent as Double, the number type these module calls carry.
     */
    private fun store(owner: String, grant: BackendStandIn.Grant) = call(
        "storeEngineToken", owner,
        mapOf(
            "token" to grant.token, "expiresAtMs" to grant.expiresAtMs.toDouble(),
            "renewAfterMs" to grant.renewAfterMs.toDouble(), "absoluteExpiresAtMs" to grant.absoluteExpiresAtMs.toDouble(),
        ),
    )

    /**
     * Query strings are cut so paths compare exactly; the header is null for a request that
     * carried no engine token.
     */
    private fun sentTokens() = backend.requests.map { it.path!!.substringBefore('?') to it.getHeader(BackendStandIn.ENGINE_TOKEN_HEADER) }

    @Test
    fun configureStoresTheTrimmedConfig() {
        assertEquals(ApiConfig(backend.apiBase, backend.anonKey, "1.2"), gateway.config())
    }

    @Test
    fun storeEngineTokenMakesTheEngineTokenActiveAndEmitsOnAuthState() {
        val events = CopyOnWriteArrayList<Map<String, Any?>?>()
        host.addListener(MODULE, "onAuthState") { events += it }
        // With no credential the state has only mode none and warnSoon false.
        assertEquals(mapOf("mode" to "none", "warnSoon" to false), state("store-owner"))
        val grant = backend.mintGrant()
        store("store-owner", grant)
        val expected = mapOf(
            "mode" to "engine-token", "expiresAtMs" to grant.expiresAtMs.toDouble(),
            "absoluteExpiresAtMs" to grant.absoluteExpiresAtMs.toDouble(), "warnSoon" to false,
        )
        assertEquals(expected, state("store-owner"))
        // The event holds the same map getAuthState returns, tagged with its owner.
        assertEquals(mapOf("owner" to "store-owner", "state" to expected), events.last())
    }

    @Test
    fun setBorrowedAccessTokenIsUsedWithoutAnEngineToken() {
        val expires = System.currentTimeMillis() + 3_600_000.0
        call("setBorrowedAccessToken", "borrow-owner", backend.borrowedToken(), expires)
        assertEquals(mapOf("mode" to "borrowed", "expiresAtMs" to expires, "warnSoon" to false), state("borrow-owner"))
        // A null token clears the borrowed credential.
        call("setBorrowedAccessToken", "borrow-owner", null, 0.0)
        assertEquals("none", state("borrow-owner")["mode"])
    }

    @Test
    fun debugExpireEngineTokenFallsBackToBorrowed() {
        store("expire-owner", backend.mintGrant())
        call("setBorrowedAccessToken", "expire-owner", backend.borrowedToken(), System.currentTimeMillis() + 3_600_000.0)
        // With the engine token forced expired, the still valid borrowed token takes over.
        call("debugExpireEngineToken", "expire-owner")
        assertEquals("borrowed", state("expire-owner")["mode"])
    }

    @Test
    fun clearOwnerForgetsGrantAndBorrowed() {
        store("clear-owner", backend.mintGrant())
        call("setBorrowedAccessToken", "clear-owner", backend.borrowedToken(), System.currentTimeMillis() + 3_600_000.0)
        call("clearOwner", "clear-owner")
        assertEquals(mapOf("mode" to "none", "warnSoon" to false), state("clear-owner"))
    }

    @Test
    fun offlineManifestReturnsTheSeriesChapters() = runBlocking {
        store("manifest-owner", backend.mintGrant())
        val manifest = (gateway.offlineManifest("manifest-owner", 5, variants = false) as ApiResult.Ok).value
        assertEquals(listOf(1001L, 1002L), manifest.chapters.map { it.id })
        assertEquals(listOf("s5-c1", "s5-c2"), manifest.chapters.map { it.chapterKey })
        // availableTotal counts both chapters; isFavorite follows favorite = true above.
        assertEquals(2 to true, manifest.availableTotal to manifest.isFavorite)
        assertTrue(manifest.seriesJson.contains("Solo Climb") && manifest.chaptersJson.contains("1002"))
        assertEquals(backend.features, gateway.features())
    }

    @Test
    fun chapterPagesResolvesARelease() = runBlocking {
        store("pages-owner", backend.mintGrant())
        val resolved = (gateway.chapterPages("pages-owner", 1001, SourceChoice.SERVER_DEFAULT, 0) as ApiResult.Ok).value
        // SERVER_DEFAULT resolves to Alpha with a lowercased source, so its 3 pages come back and
        // Beta remains the only alternative under id 2001.
        assertEquals(ReleaseRef(1001, "alpha"), resolved.release)
        assertEquals(3, resolved.pages.size)
        assertEquals(List(3) { PageDim(800, 1200) }, resolved.dimensions)
        assertEquals(listOf(ReleaseRef(2001, "beta")), resolved.alternatives)
    }

    @Test
    fun postDiagnosticReachesTheServer() = runBlocking {
        store("diag-owner", backend.mintGrant())
        val diagnostic = EngineDiagnostic("engine", 5, 1001, ErrorClass.HOST_TRANSIENT, "parked")
        assertEquals(ApiResult.Ok(Unit), gateway.postDiagnostic("diag-owner", diagnostic))
        // The stored record shows the class as host-transient and the text prefixed with it in
        // brackets.
        assertEquals(BackendStandIn.Diagnostic(5, 1001, "engine", "host-transient", "[host-transient] parked"), backend.diagnostics.single())
    }

    @Test
    fun aDueGrantIsRenewedBeforeTheCall() = runBlocking {
        // renewInMs = 0 makes the grant due at once, so a renewal must precede the manifest call.
        val grant = backend.mintGrant(renewInMs = 0)
        store("renew-owner", grant)
        assertTrue(gateway.offlineManifest("renew-owner", 5, variants = false) is ApiResult.Ok)
        // The renewal goes first with the old token; the manifest call carries a new token, which
        // the gateway then holds as the owner's credential.
        val (renew, manifest) = sentTokens()
        assertEquals("/api/offline/engine-token/renew" to grant.token, renew)
        assertNotEquals(grant.token, manifest.second)
        assertEquals(ApiCredential.EngineToken("renew-owner", manifest.second!!), gateway.auth.credential("renew-owner"))
    }

    @Test
    fun aSlowAnswerIsBoundOnlyByTheCallTimeout() = runBlocking {
        store("slow-owner", backend.mintGrant())
        // Past OkHttp's 10 s default read timeout, well within the 45 s manifest timeout.
        backend.failRequests(Regex("/offline-manifest$"), Fault(headersDelayMs = 11_000, times = 1))
        val result = gateway.offlineManifest("slow-owner", 5, variants = false)
        assertTrue("$result", result is ApiResult.Ok)
    }

    @Test
    fun a401DropsTheEngineTokenAndRetriesOnceWithBorrowed() = runBlocking {
        val unknown = backend.mintGrant().copy(token = "mvet_unknown")
        store("retry-owner", unknown)
        call("setBorrowedAccessToken", "retry-owner", backend.borrowedToken(), System.currentTimeMillis() + 3_600_000.0)
        assertTrue(gateway.chapterPages("retry-owner", 1002, SourceChoice.SERVER_DEFAULT, 0) is ApiResult.Ok)
        // The first request carried the unknown engine token; the retry carried no engine-token
        // header.
        assertEquals(listOf("mvet_unknown", null), sentTokens().map { it.second })
        // Mode is now borrowed and reauth is recorded as the last error.
        assertEquals(listOf("borrowed", "reauth"), state("retry-owner").let { listOf(it["mode"], it["lastError"]) })
    }

    @Test
    fun aRefusedRenewalDropsTheGrantAndSendsNothingElse() = runBlocking {
        store("refused-owner", backend.mintGrant(renewInMs = 0).copy(token = "mvet_revoked"))
        // The renewal of a revoked token is refused, and the call fails as no-auth.
        val failed = gateway.offlineManifest("refused-owner", 5, variants = false) as ApiResult.Failed
        assertEquals(ErrorClass.AUTH_UNAVAILABLE to "no-auth", failed.errorClass to failed.code)
        assertEquals(listOf("/api/offline/engine-token/renew"), sentTokens().map { it.first })
        assertEquals(mapOf("mode" to "none", "warnSoon" to false, "lastError" to "reauth"), state("refused-owner"))
    }

    @Test
    fun badOwnersAndPlainHttpBasesAreRejected() = runBlocking {
        // Three rejected calls: an owner with a space and capitals, a plain http base, and a blank
        // key.
        for ((function, args) in listOf(
            "getAuthState" to listOf("Bad Owner"),
            "configure" to listOf(mapOf("apiBase" to "http://localhost:${backend.port}", "anonKey" to "key")),
            "configure" to listOf(mapOf("apiBase" to backend.apiBase, "anonKey" to " ")),
        )) {
            val error = runCatching { host.call(MODULE, function, args) }.exceptionOrNull()
            // The module hands the IllegalArgumentException back wrapped in a CodedException.
            assertTrue("$function $args", (error as CodedException).cause is IllegalArgumentException)
        }
        // The rejected configure calls left the config from setUp in place.
        assertEquals(backend.apiBase, gateway.config()?.apiBase)
        val failed = gateway.offlineManifest("x", 5, variants = false) as ApiResult.Failed
        assertEquals(ErrorClass.AUTH_UNAVAILABLE to "invalid-owner", failed.errorClass to failed.code)
        // The owner "x" is refused as invalid-owner before any request goes out, as the empty
        // request log shows.
        assertTrue(backend.requests.isEmpty())
    }

    private companion object {
        const val MODULE = "ManhwaVaultEngineAuth"
    }
}
