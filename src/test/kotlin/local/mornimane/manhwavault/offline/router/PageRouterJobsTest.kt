/*
 * Runs the page router end to end. Calls go through the ManhwaVaultPageRouter module on an Expo
 * React host, or straight to the PageRouter methods, and pages come from a local HTTP backend over
 * loopback. Each test builds a one-chapter library, starts the backend and wires a real
 * ApiGatewayImpl with a stored token grant into a router from PageRouterImpl.create. Reader events
 * come back on a queue that the test reads until the expected event shows up. Error codes are
 * checked through the CodedException that the module rejects with.
 */
package local.mornimane.manhwavault.offline.router

import com.facebook.react.ReactHost
import expo.modules.ExpoReactHostFactory
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.ExecutionException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import local.mornimane.manhwavault.offline.api.ApiConfig
import local.mornimane.manhwavault.offline.api.ApiGatewayImpl
import local.mornimane.manhwavault.offline.api.EngineAuthStore
import local.mornimane.manhwavault.offline.api.EngineTokenGrant
import local.mornimane.manhwavault.offline.api.NetworkProbe
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ConditionsSource
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import local.mornimane.manhwavault.offline.contracts.SourceMode
import local.mornimane.manhwavault.offline.contracts.StallPolicy
import local.mornimane.manhwavault.offline.contracts.ThermalLevel
import local.mornimane.manhwavault.offline.contracts.TransferConditions
import local.mornimane.manhwavault.offline.contracts.TransferPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendLibrary
import stubs.backend.BackendStandIn
import stubs.backend.Fault
import stubs.backend.Release

/**
 * The router's jobs as the app joins them: JavaScript calls `ManhwaVaultPageRouter` through the host,
 * the engine calls the PageRouter contract; the router built by PageRouterImpl.create talks to the
 * backend stand-in through the real ApiGatewayImpl.
 */
@RunWith(RobolectricTestRunner::class)
class PageRouterJobsTest {
    /**
     * The grant is stored under this owner, and every open request and page job names it.
     */
    private val owner = "reader-01"
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The real time is used, because the throttle and stall tests measure actual waits with
     * elapsedMs.
     */
    private val clock = object : Clock {
        override fun elapsedMs() = System.nanoTime() / 1_000_000
        override fun nowMs() = System.currentTimeMillis()
    }
    /**
     * Records every setReaderActivity call that reaches the conditions source, in order.
     */
    private val activity = ArrayList<Pair<Boolean, Boolean>>()
    private val conditions = object : ConditionsSource {
        // The conditions are fixed at unmetered, normal thermal level and a foreground host, and
        // they never change during a test.
        override val conditions = MutableStateFlow(
            TransferConditions(NetworkKind.UNMETERED, false, ThermalLevel.NORMAL, false, false, HostKind.FOREGROUND, false),
        )
        override val isActivityResumed = true
        override fun setReaderActivity(focused: Boolean, scrolling: Boolean) { activity += focused to scrolling }
        override fun setHostKind(kind: HostKind) {}
    }
    /**
     * Fed by the onReaderEvent listener. nextEvent drains it.
     */
    private val events = LinkedBlockingQueue<Map<String, Any?>>()
    /**
     * alpha is served under localhost and beta under the loopback address, so the two releases
     * fall into different host families.
     */
    private lateinit var alpha: Release
    private lateinit var beta: Release
    private lateinit var backend: BackendStandIn
    private lateinit var router: PageRouterImpl
    private lateinit var js: ReactHost

    @Before
    fun setUp() {
        // Chapter 10 gets two 12-page releases. alpha's id falls back to the chapter id 10, and
        // beta needs its own id, 11.
        val library = BackendLibrary()
        library.series(1) {
            chapter(10) {
                alpha = release("alpha", pages = 12)
                beta = release("beta", pages = 12, id = 11, host = InetAddress.getLoopbackAddress().hostAddress)
            }
        }
        // The backend must be running before start, because start reads its API base and mints a
        // grant from it.
        backend = BackendStandIn(library).start()
        // The router takes its policy when it is created, so a test that needs another policy
        // calls start again.
        start(OfflinePolicy(transfer = TransferPolicy(pageRetryDelaysMs = emptyList())))
        js = ExpoReactHostFactory.getDefaultReactHost(app, emptyList())
        // A null event payload fails the !! here.
        js.addListener(MODULE, "onReaderEvent") { events += it!! }
    }

    @After
    fun tearDown() {
        // The JS host is destroyed before the backend is closed.
        js.destroy()
        backend.close()
    }

    /**
     * Builds the token store under noBackupFilesDir and a gateway whose network probe always
     * reports a validated network. It points the gateway at the backend, stores a fresh grant for
     * owner, and replaces router with a new instance.
     */
    private fun start(policy: OfflinePolicy) {
        val store = EngineAuthStore(File(app.noBackupFilesDir, "engine-auth.json"))
        val api = ApiGatewayImpl(store, clock, policy, object : NetworkProbe {
            override fun hasValidatedNetwork() = true
        }, "test")
        api.configure(ApiConfig(backend.apiBase, backend.anonKey, "test"))
        val g = backend.mintGrant()
        store.putGrant(owner, EngineTokenGrant(g.token, g.expiresAtMs, g.renewAfterMs, g.absoluteExpiresAtMs))
        router = PageRouterImpl.create(app, api, conditions, clock, policy) as PageRouterImpl
    }

    /**
     * Waits up to 30 s and unwraps ExecutionException, so callers see the module's own exception,
     * such as CodedException.
     */
    private fun call(function: String, vararg args: Any?): Any? = try {
        js.callAsync(MODULE, function, args.toList()).get(30, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
        throw e.cause!!
    }

    /**
     * Returns the CodedException code, or null if the call succeeds. Any other exception
     * propagates.
     */
    private fun callFails(function: String, vararg args: Any?): String? =
        try { call(function, *args); null } catch (e: CodedException) { e.code }

    /**
     * The ids are passed as Double, the way JavaScript numbers reach the module.
     */
    @Suppress("UNCHECKED_CAST")
    private fun open(request: String = "req-1"): Map<String, Any?> =
        call("openReaderChapter", request, mapOf("owner" to owner, "seriesId" to 1.0, "chapterId" to 10.0)) as Map<String, Any?>

    /**
     * Events that do not match are dropped, not requeued. Each poll waits up to 20 s, so the limit
     * is per event, not per search.
     */
    private fun nextEvent(type: String, match: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
        while (true) {
            val event = events.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no $type event")
            if (event["type"] == type && match(event)) return event
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun slots(session: Map<String, Any?>) = session["slots"] as List<Map<String, Any?>>

    private fun releaseOf(session: Map<String, Any?>) = (session["chapter"] as Map<*, *>)["release"] as Map<*, *>

    /**
     * The URL points at the backend's image route for this release and index. The file stem comes
     * from OfflineLayout.pageFileStem; for index 0 that gives 0001.jpg in the fetch test.
     */
    private fun job(release: Release, index: Int, dir: File) = PageJob(
        owner, Lane.AUTO, "https://${release.host}:${backend.port}/img/${release.id}/$index.jpg", emptyMap(), dir,
        OfflineLayout.pageFileStem(index), "attempt-$index", index.toLong(), 0L,
    )

    @Test
    fun openReaderChapterStoresPagesInTheReaderCacheAndAnnouncesThem() {
        // The first slot is ready as soon as the open returns. The loop then waits until pages 0
        // to 3 are ready, whether they were reported in the session or by later page-ready events.
        val session = open()
        assertEquals(mapOf("chapterId" to 10.0, "source" to "alpha"), releaseOf(session))
        assertEquals("ready", slots(session)[0]["state"])
        val ready = slots(session).filter { it["state"] == "ready" }.map { (it["index"] as Double).toInt() }.toMutableSet()
        while (!ready.containsAll((0..3).toList())) {
            val event = nextEvent("page-ready")
            val file = File(URI(event["fileUri"] as String))
            assertTrue(file.path.startsWith(File(app.cacheDir, OfflineLayout.READER_CACHE_DIR).path) && file.length() > 0)
            // These are the default page size of the library's releases.
            assertEquals(800.0 to 1200.0, event["width"] to event["height"])
            ready += (event["index"] as Double).toInt()
        }
    }

    @Test
    fun cancelReaderOpenRejectsThePendingOpen() {
        // Both releases hold their headers for 5 s, so the open cannot finish before the cancel
        // arrives one second later.
        alpha.fault = Fault(headersDelayMs = 5_000)
        beta.fault = Fault(headersDelayMs = 5_000)
        val pending = js.callAsync(MODULE, "openReaderChapter", listOf("req-2", mapOf("owner" to owner, "seriesId" to 1.0, "chapterId" to 10.0)))
        Thread.sleep(1_000)
        call("cancelReaderOpen", "req-2")
        val failure = runCatching { pending.get(5, TimeUnit.SECONDS) }.exceptionOrNull()
        assertEquals("ERR_CANCELLED", ((failure as ExecutionException).cause as CodedException).code)
    }

    @Test
    fun setReaderWindowPrefetchesAroundTheVisiblePages() {
        val id = open()["sessionId"]
        // Moving the window to pages 8 and 9 must lead to page 9 being fetched and announced.
        call("setReaderWindow", id, 8.0, 9.0)
        nextEvent("page-ready") { it["index"] == 9.0 }
    }

    @Test
    fun retryReaderPageAnnouncesAStoredPageAgain() {
        val id = open()["sessionId"]
        // Page 0 was already stored when the chapter opened, so this checks that a retry announces
        // it again for the same session.
        call("retryReaderPage", id, 0.0)
        nextEvent("page-ready") { it["index"] == 0.0 && it["sessionId"] == id }
    }

    @Test
    fun switchReaderReleaseMovesTheSessionToTheOtherRelease() {
        val id = open()["sessionId"]
        @Suppress("UNCHECKED_CAST")
        val switched = call("switchReaderRelease", id, mapOf("chapterId" to 11.0, "source" to "beta")) as Map<String, Any?>
        assertEquals(mapOf("chapterId" to 11.0, "source" to "beta"), releaseOf(switched))
        val event = nextEvent("release-switched")
        assertEquals("user", event["reason"])
        @Suppress("UNCHECKED_CAST")
        assertEquals(11.0, releaseOf(event["session"] as Map<String, Any?>)["chapterId"])
    }

    @Test
    fun closeReaderChapterEndsTheSession() {
        val id = open()["sessionId"]
        call("closeReaderChapter", id)
        // After the close, the session id is refused with ERR_CANCELLED.
        assertEquals("ERR_CANCELLED", callFails("switchReaderRelease", id, null))
    }

    @Test
    fun setReaderActivityReachesTheConditionsSource() {
        call("setReaderActivity", true, false)
        assertEquals(listOf(true to false), activity)
    }

    @Test
    fun setSourceModeSetsTheRouterModeAndRejectsUnknownModes() {
        // An unknown mode is rejected with ERR_RELEASE_PERMANENT.
        call("setSourceMode", "fastest")
        assertEquals(SourceMode.FASTEST, router.sourceMode)
        assertEquals("ERR_RELEASE_PERMANENT", callFails("setSourceMode", "quickest"))
    }

    @Test
    fun getHealthSnapshotListsTheFamiliesAndSourcesUsed() {
        open()
        @Suppress("UNCHECKED_CAST")
        val snapshot = call("getHealthSnapshot") as Map<String, Any?>
        // alpha's localhost host family and the alpha source show up once a chapter has been
        // opened.
        assertTrue((snapshot["families"] as List<*>).any { (it as Map<*, *>)["family"] == "localhost" })
        assertTrue("alpha" in (snapshot["sources"] as Map<*, *>))
    }

    @Test
    fun setDebugFamilyThrottleSlowsThatFamilysPages() = runBlocking {
        // The throttle is set to the byte size of page 0 and to 60 000. The next page must then
        // take at least 500 ms longer than an unthrottled fetch would.
        val dir = File(app.cacheDir, "throttle")
        val first = router.fetchPage(job(alpha, 0, dir)) as PageOutcome.Stored
        call("setDebugFamilyThrottle", "localhost", first.bytes.toDouble(), 60_000.0)
        val startedAt = clock.elapsedMs()
        assertTrue(router.fetchPage(job(alpha, 1, dir)) is PageOutcome.Stored)
        assertTrue(clock.elapsedMs() - startedAt >= 500)
    }

    @Test
    fun resolveChapterResolvesTheRequestedRelease() = runBlocking {
        // Without a source preference, the backend resolves release 10 from alpha with all 12
        // pages on the localhost family.
        val result = router.resolveChapter(owner, 1, 10, Lane.AUTO, SourceChoice.SERVER_DEFAULT, emptyList())
        val resolved = (result as ApiResult.Ok).value
        assertEquals(10L to "alpha", resolved.release.chapterId to resolved.release.source)
        assertEquals(12, resolved.pages.size)
        assertEquals("localhost", router.familyOf(resolved.pages[0]))
    }

    @Test
    fun fetchPageStoresThePage() = runBlocking {
        val dir = File(app.filesDir, "pages")
        val stored = router.fetchPage(job(alpha, 0, dir)) as PageOutcome.Stored
        // Index 0 is stored as 0001.jpg. The stored size matches the file on disk, and the
        // reported image size matches the release.
        assertEquals("0001.jpg", stored.fileName)
        assertEquals(stored.bytes, File(dir, stored.fileName).length())
        assertEquals(800 to 1200, stored.width to stored.height)
    }

    @Test
    fun fetchPageClassifiesMissingAndThrottledPages() = runBlocking {
        val dir = File(app.filesDir, "pages")
        // Each fault fires once. A 404 counts as a permanent release error. A 429 with a 30 s
        // Retry-After counts as a transient host error with a 30 000 ms retry delay.
        alpha.pageFaults[0] = Fault(status = 404, times = 1)
        val missing = router.fetchPage(job(alpha, 0, dir)) as PageOutcome.Failed
        assertEquals(ErrorClass.RELEASE_PERMANENT to 404, missing.errorClass to missing.httpStatus)
        alpha.pageFaults[1] = Fault(status = 429, retryAfterSeconds = 30, times = 1)
        val throttled = router.fetchPage(job(alpha, 1, dir)) as PageOutcome.Failed
        assertEquals(ErrorClass.HOST_TRANSIENT to 30_000L, throttled.errorClass to throttled.retryAfterMs)
        // The 429 also pauses the whole localhost family. The 25 s bound leaves room for the time
        // the test itself takes.
        val family = router.healthSnapshot().families.first { it.first.family == "localhost" }.first
        assertTrue(family.pausedUntilMs!! >= clock.nowMs() + 25_000)
    }

    @Test
    fun aStalledPageGetsADuplicateThatWins() = runBlocking {
        // A router with a 100–300 ms time-to-first-byte limit gets a page whose first request
        // holds its headers for 4 s. The fault fires only once, so the duplicate request is
        // answered at once and wins well before 3 s.
        start(OfflinePolicy(stall = StallPolicy(ttfbMinMs = 100, ttfbMaxMs = 300)))
        alpha.pageFaults[0] = Fault(headersDelayMs = 4_000, times = 1)
        val startedAt = clock.elapsedMs()
        val stored = router.fetchPage(job(alpha, 0, File(app.filesDir, "pages"))) as PageOutcome.Stored
        assertTrue(stored.duplicated && clock.elapsedMs() - startedAt < 3_000)
    }

    private companion object {
        /**
         * Must match the module name that the host registers.
         */
        const val MODULE = "ManhwaVaultPageRouter"
    }
}
