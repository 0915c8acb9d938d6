/*
 * Builds a complete offline engine for tests out of fakes: a router that resolves chapters and
 * writes page files, an api that serves manifests and records diagnostics, adjustable transfer
 * conditions, a recording host, a shiftable clock and an adjustable disk. EngineRig wires these
 * into EngineCore with one daemon state thread, starts the engine and collects its events from
 * construction on. Tests build job JSON with spec and run to idle under a foreground lease with
 * download. They inspect results through commits, onState, seriesSnapshot and until. close stops
 * collection, the engine and the thread, then deletes the root when the rig created it.
 */
package local.mornimane.manhwavault.offline.engine

import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import local.mornimane.manhwavault.offline.contracts.ApiGateway
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.AuthState
import local.mornimane.manhwavault.offline.contracts.ChapterProgressView
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ConditionsSource
import local.mornimane.manhwavault.offline.contracts.EngineDiagnostic
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.HedgeAdvice
import local.mornimane.manhwavault.offline.contracts.HostController
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JsonArray
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonString
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.ManifestChapter
import local.mornimane.manhwavault.offline.contracts.MiniJson
import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageDim
import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.PageRouter
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.RunOutcome
import local.mornimane.manhwavault.offline.contracts.SeriesSourceContext
import local.mornimane.manhwavault.offline.contracts.ServerManifest
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import local.mornimane.manhwavault.offline.contracts.ThermalLevel
import local.mornimane.manhwavault.offline.contracts.TransferConditions

/**
 * Default owner for spec, and the owner that commits, seriesSnapshot and ownerRoot always use.
 */
const val OWNER = "reader1"

/** The release the fake router resolves for [chapterId]. */
fun releaseOf(chapterId: Long) = ReleaseRef(chapterId + 1000, "src-a")

/** A server stand-in for the engine's router seam: resolves every chapter and writes each page as a file. */
class FakeRouter(private val clock: Clock) : PageRouter {
    // Read once per resolve, so a change affects only chapters resolved afterwards; every page
    // gets dimensions 800 by 1200.
    @Volatile var pagesPerChapter = 3
    // When set, every resolve returns this failure, after the chapter id has been added to
    // resolved.
    @Volatile var resolveFailure: ApiResult.Failed? = null
    // When set, every fetch returns Failed with status 503 and this class; this happens after any
    // hold and before the URL is recorded in fetched.
    @Volatile var pageFailure: ErrorClass? = null
    /** Pages from this index on wait for [release]. */
    @Volatile var holdFrom = Int.MAX_VALUE
    // Completing it once lets every held and later held fetch pass, because await on a completed
    // deferred returns at once.
    val release = CompletableDeferred<Unit>()
    // Context of each chooseSource call, which always answers SERVER_DEFAULT.
    val contexts = CopyOnWriteArrayList<SeriesSourceContext>()
    // URLs of fetches that got past the failure check, in arrival order, so a page fetched again
    // appears twice.
    val fetched = CopyOnWriteArrayList<String>()
    /** How many of the next pages are written one byte short of what is reported. */
    @Volatile var shortWrites = 0
    // Chapter id of every resolve call, failed ones included, so repeated runs show up as
    // duplicates.
    val resolved = CopyOnWriteArrayList<Long>()
    // Attempt keys passed to cancelAttempt, checked against the key seen in hedge advice.
    val cancelled = CopyOnWriteArrayList<String>()
    val cleared = CopyOnWriteArrayList<String>()
    // Every view handed to hedgeAdvice; the answer is always HedgeAdvice.None.
    val hedgeViews = CopyOnWriteArrayList<ChapterProgressView>()

    override suspend fun resolveChapter(
        owner: String, seriesId: Long, chapterId: Long, lane: Lane, choice: SourceChoice?, hedgeCandidates: List<String>,
    ): ApiResult<ResolvedChapter> {
        resolved += chapterId
        resolveFailure?.let { return it }
        // Taken once so the URL list and the dimension list always have the same length.
        val n = pagesPerChapter
        return ApiResult.Ok(ResolvedChapter(
            chapterId, releaseOf(chapterId), (0 until n).map { "https://img.test/$chapterId/$it.png" },
            List(n) { PageDim(800, 1200) }, emptyMap(), emptyList(), null, clock.nowMs(), "server", emptySet(),
        ))
    }

    override fun chooseSource(context: SeriesSourceContext): SourceChoice {
        contexts += context
        return SourceChoice.SERVER_DEFAULT
    }

    override suspend fun fetchPage(job: PageJob): PageOutcome {
        // A non-numeric stem counts as 0, and the comparison is strictly greater. So with holdFrom
        // 1, stem 0002 waits for release while 0001 does not, and the default Int.MAX_VALUE holds
        // nothing.
        if ((job.fileStem.toIntOrNull() ?: 0) > holdFrom) release.await()
        pageFailure?.let { return PageOutcome.Failed(it, 503, null, "page failed") }
        fetched += job.url
        // Contents come from the stem's hash, so pages with different stems usually get different
        // bytes, always PAGE_BYTES long.
        val bytes = ByteArray(PAGE_BYTES) { (job.fileStem.hashCode() + it).toByte() }
        val name = "${job.fileStem}.png"
        // Test and decrement happen under the router's lock, so concurrent fetches use up no more
        // short writes than were set. With shortWrites 1, exactly one file is written with 599
        // bytes.
        val short = synchronized(this) { (shortWrites > 0).also { if (it) shortWrites-- } }
        withContext(Dispatchers.IO) { File(job.targetDir, name).writeBytes(if (short) bytes.copyOf(PAGE_BYTES - 1) else bytes) }
        // The reported size is always the full PAGE_BYTES, so after a short write the reported
        // size and the file length on disk disagree.
        return PageOutcome.Stored(name, bytes.size.toLong(), 800, 1200, 5, false)
    }

    override fun hedgeAdvice(view: ChapterProgressView, alternatives: List<ReleaseRef>, serverOrder: List<String>): HedgeAdvice {
        hedgeViews += view
        return HedgeAdvice.None
    }

    override fun cancelAttempt(attemptKey: String) { cancelled += attemptKey }
    override fun clearOwner(owner: String) { cleared += owner }
    override suspend fun flushHealth() = Unit
    // The family is the URL host, so every page from resolveChapter belongs to the img.test
    // family.
    override fun familyOf(url: String): String = URI(url).host
    // Queue reports are dropped, and backlogSeconds always answers 0.
    override fun reportQueued(family: String, lane: Lane, deltaPages: Int, deltaBytes: Long) = Unit
    override fun backlogSeconds(family: String) = 0.0

    // Length of every fully written page; tests compare stored file lengths and byte deltas
    // against it.
    companion object { const val PAGE_BYTES = 600 }
}

/** The api seam: one manifest per series with [chapterIds], diagnostics recorded. */
class FakeApi : ApiGateway {
    /**
     * Read once per manifest. Position i gives chapter number and key i + 1, so the defaults
     * become chapters 1 and 2 with ids 11 and 12.
     */
    @Volatile var chapterIds = listOf(11L, 12L)
    /**
     * First AuthState field for every owner; the run tests switch it to none to make the engine
     * wait for the app.
     */
    @Volatile var authMode = "token"
    val diagnostics = CopyOnWriteArrayList<EngineDiagnostic>()

    override fun features(): Set<String> = emptySet()
    override fun authState(owner: String) = AuthState(authMode, null, null, false)

    /**
     * The raw series and chapter JSON and the ManifestChapter list come from the same ids
     * snapshot. Each chapter claims 3 pages, whatever FakeRouter.pagesPerChapter says.
     */
    override suspend fun offlineManifest(owner: String, seriesId: Long, variants: Boolean): ApiResult<ServerManifest> {
        val ids = chapterIds
        val chapters = ids.mapIndexed { i, id ->
            """{"id":$id,"chapter_number":"${i + 1}","chapter_key":"${i + 1}","page_count":3}"""
        }
        return ApiResult.Ok(ServerManifest(
            """{"id":$seriesId,"title":"Series $seriesId","is_favorite":true}""", chapters.joinToString(",", "[", "]"),
            ids.size, true, ids.mapIndexed { i, id -> ManifestChapter(id, "${i + 1}", i, 3, emptyList()) }, emptySet(),
        ))
    }

    /**
     * Throws IllegalStateException on any call, since page lists are expected to come from the
     * router's resolveChapter.
     */
    override suspend fun chapterPages(owner: String, chapterId: Long, choice: SourceChoice, timeoutMs: Long) =
        error("the engine resolves through the router")

    /**
     * Records every diagnostic and always reports success.
     */
    override suspend fun postDiagnostic(owner: String, diagnostic: EngineDiagnostic): ApiResult<Unit> {
        diagnostics += diagnostic
        return ApiResult.Ok(Unit)
    }
}

/**
 * Starts unmetered, with thermal level NORMAL, host kind NONE and every boolean false. Tests
 * replace conditions.value directly, and both setters ignore their arguments.
 */
class FakeConditions : ConditionsSource {
    override val conditions = MutableStateFlow(
        TransferConditions(NetworkKind.UNMETERED, false, ThermalLevel.NORMAL, false, false, HostKind.NONE, false),
    )
    override val isActivityResumed = true
    override fun setReaderActivity(focused: Boolean, scrolling: Boolean) = Unit
    override fun setHostKind(kind: HostKind) = Unit
}

/**
 * Records progress snapshots and attention kinds, drops the attention text, and answers every
 * ensureRunning with started.
 */
class FakeHost : HostController {
    val progress = CopyOnWriteArrayList<String>()
    val attention = CopyOnWriteArrayList<String>()
    override fun ensureRunning(userInitiated: Boolean, reason: String) = "started"
    override fun onProgress(snapshotJson: String) { progress += snapshotJson }
    override fun onEngineAttention(kind: String, text: String) { attention += kind }
}

/** Wall time that a test can move forward. */
class ShiftClock : Clock {
    /**
     * Added to both wall and elapsed time, so raising it makes park and retry times fall due
     * without sleeping.
     */
    @Volatile var shift = 0L
    override fun nowMs() = System.currentTimeMillis() + shift
    override fun elapsedMs() = System.nanoTime() / 1_000_000 + shift
}

class FakeDisk : DiskSpace {
    /**
     * 1 GiB shifted by 30 bits gives 100 GiB free by default against 200 GiB total; the storage
     * test lowers it to 1 GiB.
     */
    @Volatile var available = 100L shl 30
    override fun availableBytes(dir: File) = available
    override fun totalBytes(dir: File) = 200L shl 30
}

/** An engine wired as [OfflineEngineImpl.create] wires it, on an in-memory store and fakes. */
internal class EngineRig(
    val store: EngineStore = InMemoryEngineStore(),
    val root: File = Files.createTempDirectory("engine").toFile(),
    checkpoints: EngineCheckpoints = EngineCheckpoints.NONE,
    private val ownsRoot: Boolean = true,
) : AutoCloseable {
    /**
     * Engine files live in root/files, which is also where the recovery test places its extra
     * staging directory.
     */
    val filesDir = File(root, "files")
    val clock = ShiftClock()
    val router = FakeRouter(clock)
    val api = FakeApi()
    val host = FakeHost()
    val conditions = FakeConditions()
    val disk = FakeDisk()
    /**
     * This single thread is the engine's state dispatcher, and onState runs its blocks here. As a
     * daemon thread it does not keep the JVM alive.
     */
    private val thread = Executors.newSingleThreadExecutor { r -> Thread(r, "mv-offline-engine").apply { isDaemon = true } }
    /**
     * Built with the default OfflinePolicy, real file operations, a silent log and the given
     * checkpoints. It is started before any test body runs.
     */
    val engine = OfflineEngineImpl(
        EngineCore(
            OfflinePolicy(), clock, store, JavaEngineFiles, filesDir, router, api, conditions, host,
            EngineLog.SILENT, checkpoints, EngineDispatchers(thread.asCoroutineDispatcher(), Dispatchers.IO), disk,
        ),
    ).also { it.start() }
    val core get() = engine.core
    val ownerRoot: File get() = OfflineLayout.userOwnerRoot(filesDir, OWNER)
    val events = CopyOnWriteArrayList<EngineEvent>()
    private val collector = CoroutineScope(Dispatchers.Default)

    /**
     * UNDISPATCHED runs the collector on the constructing thread until its first suspension, so
     * collection is under way before init returns.
     */
    init {
        collector.launch(start = CoroutineStart.UNDISPATCHED) { engine.events.collect { events += it } }
    }

    /**
     * Builds a schema-1 job spec from JSON text with knownDone and existing always empty and
     * ownerRoot written as an EngineUris URI. extra is pasted just before the closing brace, so it
     * must start with a comma, as repairOf's output does.
     */
    fun spec(
        seriesId: Long, generation: Long = 1, jobClass: String = "manual", extra: String = "",
        owner: String = OWNER, root: File = ownerRoot, network: String = "any",
    ): JsonValue =
        MiniJson.parse(
            """{"schema":1,"owner":"$owner","seriesId":$seriesId,"generation":$generation,"jobClass":"$jobClass",""" +
                """"scope":"full","network":"$network","ownerRoot":"${EngineUris.toUri(root)}","legacyOwnerRoot":false,""" +
                """"seriesTitle":"Series $seriesId","requestedAt":"2024-01-01T00:00:00Z","knownDone":[],"existing":[]$extra}""",
        )

    /** Holds a foreground lease until the engine reports idle. */
    suspend fun download(): RunOutcome = engine.acquireLease(HostKind.FOREGROUND, null).use {
        // The 20-second timeout turns a run that never goes idle into a
        // TimeoutCancellationException instead of a hung test; use closes the lease in either
        // case.
        withTimeout(20_000) { engine.runUntilIdle(it) }
    }

    /**
     * Asks for up to 5000 of OWNER's commits after afterSeq and keeps only the first component of
     * the result.
     */
    suspend fun commits(afterSeq: Long = 0): List<JsonObject> = engine.drainCommits(OWNER, afterSeq, 5000).first

    /** Runs [block] on the state thread, where the engine keeps its tables. */
    suspend fun <T> onState(block: () -> T): T = withContext(core.dispatchers.state) { block() }

    /**
     * Series directories are named by the decimal id directly under ownerRoot.
     */
    fun seriesDir(seriesId: Long) = File(ownerRoot, seriesId.toString())

    /**
     * Looks up series.<id> in OWNER's snapshot through the null-tolerant get operator, so an
     * absent series gives null.
     */
    suspend fun seriesSnapshot(seriesId: Long): JsonValue? = engine.getSnapshot(OWNER)["series"][seriesId.toString()]

    /** Waits until [check] holds (the engine reports some effects from other threads). */
    suspend fun until(check: suspend () -> Boolean) = withTimeout(10_000) { while (!check()) delay(20) }

    /**
     * Stops event collection first, then the engine, then its thread. Root is deleted only when
     * ownsRoot is true, which lets a second rig reopen the same files.
     */
    override fun close() {
        collector.cancel()
        engine.shutdown()
        thread.shutdown()
        if (ownsRoot) root.deleteRecursively()
    }
}

/**
 * Runs a test body in runBlocking on a fresh rig, and use closes the rig even when the body
 * throws.
 */
internal fun rig(block: suspend EngineRig.() -> Unit) = EngineRig().use { runBlocking { it.block() } }

/**
 * These readers return null, or an empty list, on a wrong type or a missing key, so chains such as
 * commit["kind"].str() do not throw.
 */
fun JsonValue?.str(): String? = (this as? JsonString)?.value
fun JsonValue?.long(): Long? = (this as? JsonNumber)?.toLongOrNull()
fun JsonValue?.list(): List<JsonValue> = (this as? JsonArray)?.items.orEmpty()
operator fun JsonValue?.get(key: String): JsonValue? = (this as? JsonObject)?.get(key)
