/*
 * Checks the pure rules under the router: host-family grouping of URLs, page lookup in the reader
 * cache, stall verdicts and check times, circuit phases, and source ranking. Each rule gets plain
 * inputs and worked numbers. The last test runs ReaderSessions against a routing fake. There pages
 * 0 and 1 are stored at once and every other fetch suspends until cancelled, so moving the reader
 * window shows which in-flight jobs are cancelled.
 */
package local.mornimane.manhwavault.offline.router

import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import local.mornimane.manhwavault.offline.contracts.SourceMode
import local.mornimane.manhwavault.offline.contracts.SystemClockSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the router's jobs rest on: host families, stall rules, circuit, selection, reader window. */
@RunWith(RobolectricTestRunner::class)
class RouterRulesTest {
    private val policy = OfflinePolicy()
    private val families = HostFamilies(policy)

    @Test
    fun hostFamiliesCutRegistrableDomainsAliasesNodesAndIpLiterals() {
        // Subdomains fold into the registrable domain. A trailing dot, the port and multi-part
        // suffixes such as co.uk are handled.
        assertEquals("example.com", families.familyOf("https://cdn2.img.example.com/p/1.jpg"))
        assertEquals("example.com", families.familyOf("https://www.example.com./p/1.jpg"))
        assertEquals("shop.co.uk", families.familyOf("https://img.shop.co.uk:8443/a.png"))
        // mangahere.org maps to the named family mangahere-cdn rather than to its domain.
        assertEquals("mangahere-cdn", families.familyOf("https://x.mangahere.org/a.jpg"))
        val loopback = InetAddress.getLoopbackAddress().hostAddress
        // An IP literal is its own family once the user info and port are removed. A URL without a
        // host gets UNKNOWN_HOST_FAMILY.
        assertEquals(loopback, families.familyOf("https://user:pw@$loopback:8443/img/1.jpg"))
        assertEquals(HostFamilies.UNKNOWN_HOST_FAMILY, families.familyOf("img/1.jpg"))
        // A mangadex.network node host yields four keys: the full host, the registrable domain,
        // the node and the mangadex family.
        val node = families.keysOf("https://abc.xyz.mangadex.network/data/1.png")
        assertEquals(HostFamilyKeys("abc.xyz.mangadex.network", "mangadex.network", "abc.xyz.mangadex.network", "mangadex"), node)
    }

    @Test
    fun webpPagesAreFoundAgainInTheReaderCache() {
        // The file stem 0001 maps to page index 0, even though the extension is webp.
        val dir = Files.createTempDirectory("reader-cache").toFile()
        File(dir, "0001.webp").writeBytes(ByteArray(600))
        val cache = ReaderCache(dir, policy, SystemClockSource)
        assertEquals(setOf(0), cache.storedPages(dir).keys)
    }

    @Test
    fun stallRulesGiveSoftThenHardVerdictsAndNextChecks() {
        // With no timing history, the read-lane time-to-first-byte limit is the policy's
        // readerTtfbMaxMs. With 100 given, it becomes 1 500.
        val cold = StallRules.thresholds(Lane.READ, null, null, policy)
        assertEquals(policy.stall.readerTtfbMaxMs, cold.ttfbMs)
        assertEquals(1500L, StallRules.thresholds(Lane.READ, 100, null, policy).ttfbMs)
        val t = StallThresholds(ttfbMs = 1000, noProgressMs = 2000, slowPageMs = 3000, hardHeadersMs = 35000, hardNoProgressMs = 20000)
        fun probe(elapsed: Long, headers: Boolean, since: Long = 0, bytes: Long = 0, expected: Long? = null) =
            StallProbe(elapsed, headers, since, bytes, expected)
        // With no headers yet, 500 ms gives NONE. 1 000 ms reaches the TTFB limit, and 35 000 ms
        // reaches the hard limit.
        assertEquals(StallVerdict.NONE, StallRules.verdict(probe(500, false), t))
        assertEquals(StallVerdict.TTFB, StallRules.verdict(probe(1000, false), t))
        assertEquals(StallVerdict.HARD, StallRules.verdict(probe(35000, false), t))
        // With headers in, 2 000 ms without progress gives NO_PROGRESS. 20 000 ms without progress
        // gives HARD.
        assertEquals(StallVerdict.NO_PROGRESS, StallRules.verdict(probe(2500, true, since = 2000), t))
        assertEquals(StallVerdict.HARD, StallRules.verdict(probe(25000, true, since = 20000), t))
        // At the 3 000 ms slow-page mark, 100 of 1 000 expected bytes counts as slow, while 600
        // does not.
        assertEquals(StallVerdict.SLOW_PAGE, StallRules.verdict(probe(3000, true, bytes = 100, expected = 1000), t))
        assertEquals(StallVerdict.NONE, StallRules.verdict(probe(3000, true, bytes = 600, expected = 1000), t))
        // At 400 ms the next check is due at the soft limit, 1 000 − 400 = 600. Once the soft
        // check is done it is due at the hard limit, 35 000 − 400 = 34 600. At 36 000 ms the hard
        // limit has passed, so the check is due now.
        assertEquals(600L, StallRules.nextCheckInMs(probe(400, false), t, softDone = false))
        assertEquals(34600L, StallRules.nextCheckInMs(probe(400, false), t, softDone = true))
        assertEquals(0L, StallRules.nextCheckInMs(probe(36000, false), t, softDone = true))
    }

    @Test
    fun circuitOpensOnAStreakProbesWhenHalfOpenAndBacksOff() {
        val c = policy.circuit
        var s = CircuitRules.initial(0)
        // One failure short of the streak keeps the circuit closed, and the last failure opens it
        // at time 0.
        repeat(c.consecutiveFailures - 1) { s = CircuitRules.onFailure(s, 0, false, policy) }
        assertEquals(CircuitPhase.CLOSED, CircuitRules.phase(s, 0))
        s = CircuitRules.onFailure(s, 0, false, policy)
        // The circuit stays open until openMs − 1 and turns half-open at openMs.
        assertEquals(CircuitPhase.OPEN, CircuitRules.phase(s, c.openMs - 1))
        assertEquals(CircuitPhase.HALF_OPEN, CircuitRules.phase(s, c.openMs))
        // A failure while half-open reopens the circuit for twice as long, so it is still open at
        // openMs + 2·openMs − 1. A success while half-open closes it.
        val reopened = CircuitRules.onFailure(s, c.openMs, false, policy)
        assertEquals(CircuitPhase.OPEN, CircuitRules.phase(reopened, c.openMs + 2 * c.openMs - 1))
        assertEquals(CircuitPhase.CLOSED, CircuitRules.phase(CircuitRules.onSuccess(s, c.openMs, policy), c.openMs))
        // A blocked failure opens the circuit at once, for blockedOpenMs from time 0, without
        // needing a streak.
        val blocked = CircuitRules.onFailure(CircuitRules.initial(0), 0, true, policy)
        assertEquals(c.blockedOpenMs, blocked.openUntilMs)
    }

    @Test
    fun selectionRanksTheFasterFamilyAndDropsExcludedReleasesAndOpenCircuits() {
        fun stats(bytesPerSec: Double, circuit: CircuitPhase = CircuitPhase.CLOSED) = FamilyStats(
            samples = 10, ewmaBytesPerSec = bytesPerSec, ewmaTtfbMs = 200.0, ewmaPageBytes = 500_000.0,
            cap = 3, backlogPages = 0, circuit = circuit, openUntilMs = null, successRatio = 1.0,
        )
        // Release 3 is always excluded, and the slow family's stats vary per case.
        fun input(steering: Boolean, slow: FamilyStats, excluded: Set<Long> = emptySet()) = SourceSelectionInput(
            lane = Lane.READ, mode = SourceMode.FASTEST, estPages = 20,
            knownReleases = listOf(ReleaseRef(1, "slow"), ReleaseRef(2, "fast"), ReleaseRef(3, "gone")),
            serverOrder = listOf("slow", "fast", "gone"), primarySource = null,
            excludedReleases = excluded + 3, excludedSources = emptySet(), steering = steering,
            sourceFamilies = mapOf("slow" to "slow.example", "fast" to "fast.example", "gone" to "gone.example"),
            families = mapOf("slow.example" to slow, "fast.example" to stats(2_000_000.0)), sources = emptyMap(),
        )
        // With steering on, the 2 MB/s family ranks above the 60 kB/s one, and the faster release,
        // 2, is preferred.
        val picked = SourceScoring.choose(input(true, stats(60_000.0)), families, policy)
        assertEquals(listOf("fast", "slow"), picked.ranked.map { it.source })
        assertEquals(2L, picked.choice.preferRelease)
        // With the slow family's circuit open, only fast stays ranked, and the choice excludes
        // both source slow and release 3.
        val open = SourceScoring.choose(input(false, stats(60_000.0, CircuitPhase.OPEN)), families, policy)
        assertEquals(listOf("fast"), open.ranked.map { it.source })
        assertTrue("slow" in open.choice.excludeSources && 3L in open.choice.excludeReleases)
    }

    @Test
    fun readerWindowCancelsJobsLeavingThePrefetchWindowAndSwitchSkipsAnExcludedCachedRelease() = runBlocking {
        val resolves = AtomicInteger()
        val cancelled = ConcurrentHashMap.newKeySet<Int>()
        val routing = object : ReaderRouting {
            override val policy = this@RouterRulesTest.policy
            override fun sourceMode() = SourceMode.BALANCED
            override fun familyOfUrl(url: String) = "f"
            override fun isMangadex(source: String, family: String) = false
            override fun steering() = false
            override fun familyOfSource(source: String) = "f"
            override fun familyStats(family: String) =
                FamilyStats(0, null, null, null, 1, 0, CircuitPhase.CLOSED, null, 1.0)
            override fun sourceStats(source: String) = SourceStats.DEFAULT
            override fun readerSelection(
                owner: String, seriesId: Long, chapterId: Long, excludeReleases: Set<Long>,
                extraKnown: List<ReleaseRef>, mode: SourceMode,
            ) = SourceSelection(SourceChoice.SERVER_DEFAULT, emptyList(), null)
            override suspend fun resolve(
                owner: String, seriesId: Long, chapterId: Long, choice: SourceChoice,
                hedgeCandidates: List<String>, onRequestStarted: (() -> Unit)?,
            ): ApiResult<ResolvedChapter> {
                resolves.incrementAndGet()
                return ApiResult.Ok(ResolvedChapter(10, ReleaseRef(10, "a"), List(12) { "p$it" }, List(12) { null },
                    emptyMap(), emptyList(), null, 0, "server", emptySet()))
            }
            // Page URLs are "p<index>". Pages 0 and 1 are stored at once, and every other fetch
            // suspends until cancelled and records its index.
            override suspend fun fetch(job: PageJob): PageOutcome {
                val index = job.url.drop(1).toInt()
                if (index < 2) return PageOutcome.Stored("$index.jpg", 600, 8, 8, 1, false)
                try { awaitCancellation() } finally { cancelled += index }
            }
        }
        val clock = object : Clock {
            override fun elapsedMs() = System.nanoTime() / 1_000_000
            override fun nowMs() = System.currentTimeMillis()
        }
        // The SupervisorJob keeps one failing job from cancelling the others. The scope is
        // cancelled at the end of the test to stop what is still running.
        val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
        val cache = ReaderCache(Files.createTempDirectory("reader").toFile(), policy, clock)
        val readers = ReaderSessions(routing, cache, clock, scope, {})
        val id = readers.open("r", ReaderOpenParams("owner", 1, 10, null, setOf(10L), null)).sessionId
        // Pages 2 and 3 are in flight for the window 0..0; the window 8..9 offers 6..11 and cancels both.
        readers.setWindow(id, 8, 9)
        // Waits up to 2 s for both cancellations, then asserts that exactly pages 2 and 3 were
        // cancelled.
        withTimeoutOrNull(2_000) { while (!cancelled.containsAll(listOf(2, 3))) delay(10) }
        assertEquals(setOf(2, 3), cancelled.toSet())
        // The caller excludes release 10, so its cached resolution is not reused.
        readers.switchRelease(id, ReleaseRef(10, "a"))
        // One resolve for the open and one for the switch.
        assertEquals(2, resolves.get())
        scope.cancel()
    }
}
