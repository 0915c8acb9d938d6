/*
 * Builds the offline page router: it wires shared host-family and health state into page pools,
 * source selection, chapter resolving, hedging, fetching and reader sessions, then exposes them
 * through the PageRouter contract and reader passthroughs. Health changes wake the pools, and
 * transfer-condition changes reset the global permit limit, the metered flag and, on a network
 * switch, pooled connections. start() must run once after construction; it loads persisted health,
 * applies conditions, and launches the condition collector, the periodic health save and the cache
 * sweep. Non-reader calls record the latest engine owner, which readers can fall back to.
 */
package local.mornimane.manhwavault.offline.router

import android.content.Context
import android.net.Network
import android.os.Build
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import local.mornimane.manhwavault.offline.contracts.ApiGateway
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ChapterProgressView
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ConditionsSource
import local.mornimane.manhwavault.offline.contracts.HedgeAdvice
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.PageRouter
import local.mornimane.manhwavault.offline.contracts.ProcessSafeScope
import local.mornimane.manhwavault.offline.contracts.ReleaseRef
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.SeriesSourceContext
import local.mornimane.manhwavault.offline.contracts.SourceChoice
import local.mornimane.manhwavault.offline.contracts.SourceMode
import local.mornimane.manhwavault.offline.contracts.TransferConditions
import local.mornimane.manhwavault.offline.host.HostNetworkListener

/**
 * The router facade: owns the family-scoped page pools, the source selector,
 * the resolve coordinator, hedging, health persistence, the debug throttle and
 * the reader runtime.
 */
class PageRouterImpl(
    private val api: ApiGateway,
    private val conditions: ConditionsSource,
    private val clock: Clock,
    private val policy: OfflinePolicy,
    private val transport: PageTransport,
    healthFile: File?,
    cacheDir: File,
    userAgent: String,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    private val logger: RouterLogger = RouterLogger.NONE,
    random: () -> Double = { Math.random() },
    fileOps: PageFileOps = PageFileOps.Default,
    fetchListener: FetchListener? = null,
) : PageRouter, HostNetworkListener {
    // Family mapping derived from policy, shared by health, pools, selector, resolver, hedges and
    // fetcher.
    val families = HostFamilies(policy)
    val health = HealthStore(policy, families, clock, logger)
    // Null when no health file is given; start() then skips loading and the save loop, and
    // flushHealth() returns at once.
    private val persistence = healthFile?.let {
        HealthPersistence(health, it, policy, clock, logger)
    }
    val backlog = BacklogTracker()
    val profiles = SeriesProfiles()

    // Woken through health.onChanged, which the init block sets.
    internal val pools = FamilyPools(policy, families, health, clock, scope)
    // Server features are passed as a lambda, so the selector can ask for them when it needs them
    // rather than taking a fixed value.
    private val selector = SourceSelector(policy, families, health, backlog, profiles) {
        api.features()
    }
    private val resolver = ResolveCoordinator(policy, api, families, health, profiles, clock, logger)
    val throttle = DebugThrottle(clock)
    private val diagnostics =
        RouterDiagnostics(api, scope, clock, policy.engine.diagnosticUploadMinIntervalMs, logger)
    private val attempts = AttemptRegistry()
    // Reads the current value each time it is invoked, so hedges and fetcher see the latest
    // network kind.
    private val network: () -> NetworkKind = {
        conditions.conditions.value.network
    }
    // Declared before the fetcher because the fetcher's listener forwards failed attempts here.
    internal val hedges = HedgeAdvisor(policy, families, health, backlog, profiles, clock, network, logger)
    private val fetcher = PageFetcher(
        policy = policy,
        families = families,
        health = health,
        pools = pools,
        transport = transport,
        clock = clock,
        network = network,
        throttle = throttle,
        attempts = attempts,
        userAgent = userAgent,
        diagnostics = diagnostics,
        listener = object : FetchListener {
            // Duplicate starts go only to the optional external listener.
            override fun onDuplicateStarted(job: PageJob, verdict: StallVerdict) {
                fetchListener?.onDuplicateStarted(job, verdict)
            }

            // The hedge advisor sees each failure before the external listener does.
            override fun onAttemptFailed(job: PageJob, failed: PageOutcome.Failed) {
                hedges.onAttemptFailed(job, failed)
                fetchListener?.onAttemptFailed(job, failed)
            }
        },
        random = random,
        fileOps = fileOps,
        logger = logger,
    )

    val cache = ReaderCache(cacheDir, policy, clock, logger)
    // Copy-on-write, so dispatch iterates a snapshot while listeners are added or removed from
    // other threads.
    private val listeners = CopyOnWriteArrayList<(ReaderEvent) -> Unit>()
    // Narrow view handed to ReaderSessions; its selection and resolve calls are fixed to Lane.READ
    // and never record an engine owner.
    private val routing = object : ReaderRouting {
        override val policy: OfflinePolicy = this@PageRouterImpl.policy

        override fun sourceMode(): SourceMode = this@PageRouterImpl.health.sourceMode

        override fun steering(): Boolean = selector.steering()

        override fun readerSelection(
            owner: String,
            seriesId: Long,
            chapterId: Long,
            excludeReleases: Set<Long>,
            extraKnown: List<ReleaseRef>,
            mode: SourceMode,
        ): SourceSelection {
            val profile = profiles.profile(owner, seriesId)
            // Merged releases are deduplicated by chapterId, keeping the first entry, so a profile
            // entry beats an extraKnown entry with the same chapterId: profile {7} plus extra {7,
            // 9} gives profile 7 and extra 9.
            val known = (profiles.knownReleases(owner, chapterId) + extraKnown)
                .distinctBy { it.chapterId }
            // With no profile the server order is empty and there is no primary source; no sources
            // are excluded for reader selection.
            val input = selector.input(
                lane = Lane.READ,
                mode = mode,
                estPages = policy.selection.defaultEstPages,
                knownReleases = known,
                serverOrder = profile?.serverOrder ?: emptyList(),
                primarySource = profile?.primarySource,
                excludedReleases = excludeReleases,
                excludedSources = emptySet(),
            )
            return selector.select(input)
        }

        override suspend fun resolve(
            owner: String,
            seriesId: Long,
            chapterId: Long,
            choice: SourceChoice,
            hedgeCandidates: List<String>,
            onRequestStarted: (() -> Unit)?,
        ): ApiResult<ResolvedChapter> = resolver.resolve(
            owner,
            seriesId,
            chapterId,
            Lane.READ,
            choice,
            hedgeCandidates,
            onRequestStarted,
        )

        override suspend fun fetch(job: PageJob): PageOutcome = fetcher.fetch(job)

        override fun familyOfUrl(url: String): String = families.familyOf(url)

        override fun familyOfSource(source: String): String = health.familyOfSource(source)

        override fun isMangadex(source: String, family: String): Boolean =
            families.isMangadexSource(source, family)

        override fun familyStats(family: String): FamilyStats = selector.familyStats(family)

        override fun sourceStats(source: String): SourceStats = health.sourceStats(source)
    }

    // Reader events reach the registered listeners through dispatch.
    private val readers = ReaderSessions(routing, cache, clock, scope, ::dispatch, logger)

    init {
        // Wake the pools whenever health changes.
        health.onChanged = { pools.pump() }
    }

    // Holds no state of its own; reads and writes go straight to the health store.
    var sourceMode: SourceMode
        get() = health.sourceMode
        set(value) { health.sourceMode = value }

    /** The most recent non-reader owner; reader lanes never become the engine owner. */
    @Volatile
    private var engineOwner: String? = null

    // Reader lanes are ignored, and the field is written only when the owner changes; concurrent
    // writers leave the last write.
    private fun noteEngineOwner(owner: String, lane: Lane) {
        if (lane != Lane.READ && engineOwner != owner) engineOwner = owner
    }

    // Health is loaded before conditions are applied, and the first application runs synchronously
    // so limits are set before any launched work starts.
    fun start() {
        persistence?.load()
        applyConditions(conditions.conditions.value)
        // Re-apply limits whenever the transfer conditions change.
        scope.launch {
            conditions.conditions.collect { applyConditions(it) }
        }
        persistence?.let { store ->
            scope.launch {
                // Saves only dirty state, every persistEveryMs, on the IO dispatcher, until the
                // scope is cancelled.
                while (isActive) {
                    delay(policy.health.persistEveryMs)
                    withContext(io) { store.persistIfDirty() }
                }
            }
        }
        // A failed sweep is logged here, so it never reaches the scope's exception handler.
        scope.launch(io) {
            try {
                cache.sweep()
            } catch (e: Exception) {
                logger.warn("reader cache sweep failed", e)
            }
        }
    }

    // Connections are evicted only when a known network kind changes: WIFI to METERED evicts,
    // METERED to METERED does not, and the first call (previous null) never does.
    internal fun applyConditions(value: TransferConditions) {
        // The second argument is true only when there is no network.
        pools.setGlobalLimit(GlobalPermits.limit(value, policy), value.network == NetworkKind.NONE)
        resolver.setMetered(value.network == NetworkKind.METERED)
        val previous = lastNetwork
        lastNetwork = value.network
        if (previous != null && previous != value.network) {
            (transport as? OkHttpPageTransport)?.evictConnections()
        }
    }

    // Null until applyConditions first runs.
    @Volatile private var lastNetwork: NetworkKind? = null

    // A RuntimeException from one listener is logged and the remaining listeners still get the
    // event; other throwables propagate.
    internal fun dispatch(event: ReaderEvent) {
        for (listener in listeners) {
            try {
                listener(event)
            } catch (e: RuntimeException) {
                logger.warn("reader event listener failed", e)
            }
        }
    }

    // region PageRouter contract
    override fun familyOf(url: String): String = families.familyOf(url)

    // Records the owner before selection, so readerOwnerFallback reflects the latest non-reader
    // caller.
    override fun chooseSource(context: SeriesSourceContext): SourceChoice {
        noteEngineOwner(context.owner, context.lane)
        return selector.choose(context)
    }

    override suspend fun resolveChapter(
        owner: String,
        seriesId: Long,
        chapterId: Long,
        lane: Lane,
        choice: SourceChoice?,
        hedgeCandidates: List<String>,
    ): ApiResult<ResolvedChapter> {
        noteEngineOwner(owner, lane)
        // A null choice falls back to the server default.
        return resolver.resolve(owner, seriesId, chapterId, lane, choice ?: SourceChoice.SERVER_DEFAULT, hedgeCandidates)
    }

    override suspend fun fetchPage(job: PageJob): PageOutcome {
        noteEngineOwner(job.owner, job.lane)
        return fetcher.fetch(job)
    }

    override fun hedgeAdvice(
        view: ChapterProgressView,
        alternatives: List<ReleaseRef>,
        serverOrder: List<String>,
    ): HedgeAdvice = hedges.advise(view, alternatives, serverOrder)

    override fun backlogSeconds(family: String): Double = selector.backlogSeconds(family)

    // These queued deltas feed the backlog that the selector and hedge advisor read.
    override fun reportQueued(family: String, lane: Lane, deltaPages: Int, deltaBytes: Long) =
        backlog.report(family, lane, deltaPages, deltaBytes)

    // The attempt is cancelled first, then its hedge bookkeeping is dropped.
    override fun cancelAttempt(attemptKey: String) {
        attempts.cancel(attemptKey)
        hedges.forget(attemptKey)
    }

    // Pools, health and backlog are left untouched; only the owner mark, reader sessions and
    // series profiles are purged.
    override fun clearOwner(owner: String) {
        // Purge only state owned by the departing owner.
        if (engineOwner == owner) engineOwner = null
        readers.clearOwner(owner)
        profiles.clearOwner(owner)
    }

    override suspend fun flushHealth() {
        // Unlike the periodic loop, this saves whether or not the state is dirty.
        val store = persistence ?: return
        withContext(io) { store.persist() }
    }

    // HostNetworkListener: rebuild the image client on connectivity change.
    override fun onHostNetworkChanged(network: Network?) {
        (transport as? OkHttpPageTransport)?.rebuild(network?.socketFactory)
        // A null network rebuilds with a null socket factory; the log line is written even when
        // the transport is not OkHttp.
        logger.info("image client rebuilt for network change")
    }

    // endregion

    // region reader passthroughs
    suspend fun openReaderChapter(requestId: String, params: ReaderOpenParams): ReaderSessionView =
        readers.open(requestId, params)

    // Cancels an open still in progress, keyed by the request id given to openReaderChapter.
    fun cancelReaderOpen(requestId: String) = readers.cancelOpen(requestId)

    // The visible index range lets the reader session decide which pages to load.
    fun setReaderWindow(sessionId: String, firstVisible: Int, lastVisible: Int) =
        readers.setWindow(sessionId, firstVisible, lastVisible)

    fun retryReaderPage(sessionId: String, index: Int) = readers.retryPage(sessionId, index)

    suspend fun switchReaderRelease(sessionId: String, target: ReleaseRef?): ReaderSessionView =
        readers.switchRelease(sessionId, target)

    fun closeReaderChapter(sessionId: String) = readers.close(sessionId)

    /** Forwards reader focus and scrolling state to the conditions source. */
    fun setReaderActivity(focused: Boolean, scrolling: Boolean) {
        conditions.setReaderActivity(focused, scrolling)
    }

    // endregion

    // region diagnostics
    /** Snapshot of family and source health, with in-flight counts per family. */
    fun healthSnapshot(): RouterHealthView {
        // Each family view is paired with that family's current in-flight count from the pools.
        val nowMs = clock.nowMs()
        val families = health.familyViews().map { it to pools.inFlight(it.family) }
        return RouterHealthView(
            atMs = nowMs,
            families = families,
            sources = health.sourceViews(),
        )
    }

    // endregion

    // region debug
    fun setDebugFamilyThrottle(family: String, bytesPerSec: Long, durationMs: Long) {
        // The throttle limits the family to bytesPerSec until durationMs has passed on the router
        // clock.
        throttle.set(family, bytesPerSec, durationMs)
        logger.info("debug throttle $family: $bytesPerSec B/s for $durationMs ms")
    }

    // endregion

    fun addReaderListener(listener: (ReaderEvent) -> Unit): () -> Unit {
        // The returned function unsubscribes; a lambda added twice is stored twice and each call
        // removes one copy.
        listeners.add(listener)
        return { listeners.remove(listener) }
    }

    /** Number of open reader sessions. */
    fun activeReaderSessions(): Int = readers.activeSessionCount()

    // Null until a non-reader call arrives, and again after clearOwner for that owner.
    fun readerOwnerFallback(): String? = engineOwner

    companion object {
        /** The production router: OkHttp transport, IO dispatcher, no-backup engine root. */
        fun create(
            context: Context,
            api: ApiGateway,
            conditions: ConditionsSource,
            clock: Clock,
            policy: OfflinePolicy,
        ): PageRouter {
            val app = context.applicationContext
            // One capped IO dispatcher is shared by the transport and the router's own IO work.
            val ioDispatcher = Dispatchers.IO.limitedParallelism(policy.transfer.ioParallelism)
            // Router coroutines run on Default; failures are logged instead of crashing the
            // process.
            val scope = ProcessSafeScope.create(
                name = "MVRouter",
                context = Dispatchers.Default,
                onException = { error -> AndroidRouterLogger.warn("router coroutine failed", error) },
            )
            val logger = AndroidRouterLogger
            val transport = OkHttpPageTransport(policy, ioDispatcher, logger = logger)
            // Kept under noBackupFilesDir, so health state is left out of Android backups.
            val engineDir = OfflineLayout.engineDir(app.noBackupFilesDir)
            val healthFile = File(engineDir, OfflineLayout.ROUTER_HEALTH_FILE)
            val impl = PageRouterImpl(
                api = api,
                conditions = conditions,
                clock = clock,
                policy = policy,
                transport = transport,
                healthFile = healthFile,
                cacheDir = app.cacheDir,
                userAgent = userAgent(app),
                scope = scope,
                io = ioDispatcher,
                logger = logger,
            )
            // Started before installation, so registry users never see an unstarted router.
            impl.start()
            PageRouterRegistry.install(impl)
            return impl
        }

        private fun userAgent(context: Context): String {
            // A missing or failing version lookup falls back to "unknown".
            val version = try {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            } catch (_: Exception) {
                null
            }
            return PageFetcher.userAgent(
                versionName = version ?: "unknown",
                androidRelease = Build.VERSION.RELEASE ?: "unknown",
            )
        }
    }
}
