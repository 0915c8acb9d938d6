/*
 * Implements the offline download engine's control surface. Mutations hop onto the single-threaded
 * state dispatcher and wait for start-up recovery. They then apply the change through a
 * collaborator and refresh the cached work summary, wake the conductor and request a throttled
 * progress publish. While a lease is held, they also start or join a run. Runs are shared
 * Deferreds guarded by runLock, so concurrent callers await one conductor pass. Commit draining
 * and diagnostics read on the IO dispatcher after readiness. create builds one process-wide
 * instance, and start must run first because onState awaits the readiness signal that start
 * completes.
 */
package local.mornimane.manhwavault.offline.engine

import android.content.Context
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import local.mornimane.manhwavault.offline.contracts.ApiGateway
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ConditionsSource
import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.EngineLease
import local.mornimane.manhwavault.offline.contracts.HostController
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JsonNumber
import local.mornimane.manhwavault.offline.contracts.JsonObject
import local.mornimane.manhwavault.offline.contracts.JsonValue
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageRouter
import local.mornimane.manhwavault.offline.contracts.RunOutcome
import local.mornimane.manhwavault.offline.contracts.SourceMode

/** The stop reason when the user asks to stop. */
internal const val STOPPED_BY_USER = "stopped-by-user"

/**
 * The offline engine behind [EngineControl]. Mutations run on the single state dispatcher once recovery
 * has finished; runs are driven by the [Conductor] while a lease is held, and progress snapshots are
 * published throttled.
 *
 * This class owns the state (scope, runs, leases) and the public surface; the work itself lives in its
 * collaborators: [JobIntake], [SeriesSteps], [Conductor], [AttemptExecutor], [CancelAndDelete], [Recovery],
 * [CommitJournal], and [LeaseManager].
 */
internal class OfflineEngineImpl(
    internal val core: EngineCore,
    internal val crashHandler: (Throwable) -> Unit = {},
) : EngineControl {

    // Exceptions from background launches are both reported and logged, each step in runCatching
    // so a throwing report cannot hide the log; Errors are rethrown instead of swallowed.
    private val handler = CoroutineExceptionHandler { _, t ->
        if (t is Exception) {
            runCatching { crashHandler(t) }
            runCatching { core.log.warn("engine background task crashed", t) }
        } else {
            throw t
        }
    }

    // SupervisorJob keeps one failed child, such as a delayed publish, from cancelling the scope
    // and every other task; children default to the state dispatcher.
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + core.dispatchers.state + handler)
    // Completed once start-up recovery ends, whether it succeeded or failed with an Exception;
    // cancelled by shutdown or a cancelled recovery, after which every await throws.
    private val ready = CompletableDeferred<Unit>()

    // Construction order matters: each collaborator takes ones built before it, so journal and
    // cancel must exist before intake, recovery and steps.
    private val journal = CommitJournal(core)
    private val executor = AttemptExecutor(core, journal)
    private val cancel = CancelAndDelete(core, journal)
    private val intake = JobIntake(core, cancel)
    private val recovery = Recovery(core, journal, cancel)
    private val steps = SeriesSteps(core, journal, executor, cancel)
    // Every lease change calls onLeasesChanged, which pushes the new host kind and wakes the
    // conductor.
    internal val leases = LeaseManager(core.clock, ::onLeasesChanged)
    // The conductor's progress callback goes through the same throttle as state changes.
    private val conductor = Conductor(core, leases, executor, journal, steps) { requestProgress() }

    // Guards currentRun so that concurrent callers cannot start two conductor runs at once.
    private val runLock = Any()
    private var currentRun: Deferred<RunOutcome>? = null
    // Set when recovery or a run fails; runSafely clears it and reruns recovery before the next
    // conductor pass.
    @Volatile private var needsRecovery = false
    // The delayed publish scheduled by requestProgress; while it is active, further requests
    // within the interval are absorbed by it.
    private var pendingPublish: Job? = null

    // Starts with a placeholder snapshot so collectors receive valid JSON before the first
    // publish.
    private val progress = MutableStateFlow(emptySnapshotJson())
    override val progressJson: StateFlow<String> = progress.asStateFlow()
    val events: SharedFlow<EngineEvent> get() = core.events

    /** Cached runnability summary, refreshed after state changes and runs so [EngineControl]'s query
     *  methods stay non-suspend. */
    @Volatile private var summary: WorkSummary = WorkSummary(emptySet(), null, 0L)

    // Without this call ready never completes, and every onState caller suspends forever.
    fun start() {
        // Each new page batch schedules one writer flush after pageBatchFlushMs on the engine
        // scope.
        core.writer.onBatchStarted = { scope.launch { flushPagesAfterDelay(this@OfflineEngineImpl) } }
        // Diagnostics are posted on the IO dispatcher so a slow network call does not hold the
        // state thread.
        executor.diagnosticSink = { owner, diagnostic ->
            scope.launch(core.dispatchers.io) { postDiagnosticWithTimeout(this@OfflineEngineImpl, owner, diagnostic) }
        }
        scope.launch {
            try {
                recovery.run()
            } catch (e: CancellationException) {
                // Cancelling ready as well makes awaitReady callers see the cancellation rather
                // than wait forever.
                ready.cancel(e)
                throw e
            } catch (e: Exception) {
                // A failed recovery must not leave the engine unusable; work continues from the stored
                // state and recovery is retried before the next run.
                core.log.warn("recovery failed; continuing with the stored state", e)
                needsRecovery = true
            } catch (t: Throwable) {
                // Errors fail readiness with the same throwable and then reach the scope handler,
                // which rethrows them.
                ready.completeExceptionally(t)
                throw t
            }
            // The summary is built before ready completes, so the first queries after readiness
            // see the recovered state.
            refreshSummary()
            ready.complete(Unit)
        }
    }

    /** Suspends until recovery finished (or the engine shut down). */
    suspend fun awaitReady() {
        // Throws if shutdown cancelled readiness or recovery ended with an Error.
        ready.await()
    }

    /** Cancels readiness and the engine scope. */
    fun shutdown() {
        // Cancelling ready first makes later mutations and waits throw instead of suspending on a
        // scope that no longer runs.
        ready.cancel()
        scope.cancel()
    }

    // -------- state-actor mutations --------

    private suspend fun <T> onState(block: suspend () -> T): T =
        withContext(core.dispatchers.state) {
            // Waiting here means no mutation runs before recovery has ended, since recovery holds
            // back ready until it finishes.
            ready.await()
            // afterChange runs only when the block returns normally; a throwing block skips the
            // refresh, wake and publish.
            block().also { afterChange() }
        }

    // The summary is refreshed first so the conductor, the progress snapshot and the run see the
    // new state; with a lease held, a change also starts a run if none is active.
    private fun afterChange() {
        refreshSummary()
        conductor.wake()
        requestProgress()
        if (leases.isHeld()) startOrJoinRun()
    }

    suspend fun setOwner(owner: String?): Unit = onState { cancel.setOwner(owner) }

    suspend fun submitJobs(specs: List<JsonValue>): JobIntake.Result = onState { intake.submit(specs) }

    suspend fun pause(owner: String, seriesId: Long?): Unit = onState { cancel.pause(owner, seriesId) }

    suspend fun resume(owner: String, seriesId: Long?): Unit = onState { cancel.resume(owner, seriesId) }

    suspend fun cancelSeries(owner: String, seriesId: Long, generation: Long, deleteFiles: Boolean): Unit =
        onState { cancel.cancelSeries(owner, seriesId, generation, deleteFiles) }

    suspend fun cancelChapter(owner: String, seriesId: Long, chapterId: Long): Unit =
        onState { cancel.cancelChapter(owner, seriesId, chapterId) }

    suspend fun cancelOwner(owner: String, deleteFiles: Boolean): Unit =
        onState { cancel.cancelOwner(owner, deleteFiles) }

    suspend fun cancelQueued(owner: String): Unit = onState { cancel.cancelQueued(owner) }

    suspend fun updateSubscriptions(owner: String, subscriptions: List<JsonValue>): Unit =
        onState { intake.updateSubscriptions(owner, subscriptions) }

    // Unlike mutations, this bypasses the state dispatcher and afterChange: it only waits for
    // readiness, then reads the store on IO.
    suspend fun drainCommits(owner: String, afterSeq: Long, limit: Int): Pair<List<JsonObject>, Long> {
        ready.await()
        return withContext(core.dispatchers.io) {
            // The limit is clamped to 1..5000, so 0 or a negative limit still reads one row.
            val rows = core.store.read { it.commitsAfter(owner, afterSeq, limit.coerceIn(1, 5000)) }
            val json = rows.map { CommitJournal.toEngineCommit(it) }
            // The returned cursor is the last row's seq, or afterSeq unchanged when nothing is
            // pending, so callers can pass it back as the next afterSeq. Example: afterSeq 10 with
            // rows 11..13 returns 13; no rows returns 10.
            json to (rows.lastOrNull()?.seq ?: afterSeq)
        }
    }

    // Acking goes through onState, so trimming the journal also refreshes the summary and
    // progress.
    suspend fun ackCommits(owner: String, upToSeq: Long, orphanUris: List<String>): Unit =
        onState { journal.ack(owner, upToSeq, orphanUris) }

    // Runs on the state dispatcher so the snapshot reads state without interleaving with
    // mutations.
    suspend fun getSnapshot(owner: String): JsonObject = withContext(core.dispatchers.state) {
        ready.await()
        snapshot(owner)
    }

    /** Read-only diagnostics: staging/part-file counts, pending commits, job and chapter counts, last
     *  outcome, host kind, auth mode and bytes per series. The directory walks are bounded by the
     *  policy's diagnosticsComputeBudgetMs; on timeout whatever was counted so far is reported. */
    suspend fun getDiagnostics(owner: String): JsonObject {
        ready.await()
        // Each state read is a separate hop to the state dispatcher, so a mutation can land
        // between them and the figures may come from slightly different moments.
        val jobsState = withContext(core.dispatchers.state) { core.state.jobs.values.filter { it.owner == owner } }
        val chapterCount = withContext(core.dispatchers.state) {
            countJobChapters(jobsState, this@OfflineEngineImpl)
        }
        val lastOutcome = withContext(core.dispatchers.state) { core.state.meta["last_outcome"] }
        // Any RuntimeException from the auth lookup is reported as mode none rather than failing
        // diagnostics.
        val authMode = try {
            core.api.authState(owner).mode
        } catch (e: RuntimeException) {
            "none"
        }
        val journalSize = withContext(core.dispatchers.io) {
            core.store.read { it.countCommits(owner, true) }
        }

        // Bounded directory walks with a time budget; a partial result is still reported.
        val stagingDirs = Ref.IntRef()
        // The counters live outside the timed block so that values accumulated before the timeout
        // survive it.
        val partFiles = Ref.IntRef()
        val seriesBytes = LinkedHashMap<String, JsonValue>()
        withContext(core.dispatchers.io) {
            val budget = core.policy.engine.diagnosticsComputeBudgetMs
            withTimeoutOrNull(budget) {
                measureJobDiagnostics(jobsState, this@OfflineEngineImpl, stagingDirs, partFiles, seriesBytes)
            }
        }

        // The host kind comes from the current leases, not from stored state.
        val activeHost = leases.hostKind().wire

        return EngineJson.obj(
            "stagingDirs" to JsonNumber.of(stagingDirs.element),
            "partFiles" to JsonNumber.of(partFiles.element),
            "pendingCommits" to JsonNumber.of(journalSize),
            "dbJobs" to JsonNumber.of(jobsState.size),
            "dbChapters" to JsonNumber.of(chapterCount),
            "lastOutcome" to EngineJson.str(lastOutcome),
            "hostKind" to EngineJson.str(activeHost),
            "authMode" to EngineJson.str(authMode),
            "seriesBytes" to JsonObject(seriesBytes),
        )
    }

    // -------- EngineControl: host leases & runs --------

    override fun acquireLease(kind: HostKind, budgetMs: Long?): EngineLease =
        leases.acquire(kind, budgetMs, LeaseManager.ALL_CLASSES)

    // Lets a host limit its lease to some job classes; the interface overload grants all classes.
    fun acquireLease(kind: HostKind, budgetMs: Long?, classes: Set<JobClass>): EngineLease =
        leases.acquire(kind, budgetMs, classes)

    // -------- source mode + last run/use timestamps (persisted as meta) --------

    suspend fun setSourceMode(mode: SourceMode): Unit = onState {
        core.writer.write { it.meta("source_mode", mode.wire) }
    }

    // Stores wall-clock time as a decimal string, read back by lastUserIntentAtMs.
    suspend fun noteUserIntent(): Unit = onState {
        core.writer.write {
            it.meta("last_user_intent_at", core.clock.nowMs().toString())
        }
    }

    // These read the store directly, off the state dispatcher and without awaiting readiness; a
    // missing or non-numeric value gives null.
    fun lastRunStartedAtMs(): Long? = core.store.read { it.meta("last_run_started_at") }?.toLongOrNull()

    fun lastUserIntentAtMs(): Long? = core.store.read { it.meta("last_user_intent_at") }?.toLongOrNull()

    override suspend fun runUntilIdle(lease: EngineLease): RunOutcome {
        // A lease that is not a LeaseManager.Lease, or one already closed, returns STOPPED without
        // starting a run.
        val granted = lease as? LeaseManager.Lease ?: return RunOutcome(RunOutcome.Kind.STOPPED, false, null)
        if (granted.closed) return RunOutcome(RunOutcome.Kind.STOPPED, false, null)
        ready.await()
        // Joins an active run if there is one, so several hosts share one conductor pass.
        val run = startOrJoinRun()
        val deadline = granted.deadlineElapsed
        if (deadline == null) return run.await()
        // Budget is the time left until the lease deadline on the elapsed clock, floored at 0.
        // Example: deadline 5000 at elapsed 4200 gives 800 ms; a past deadline gives 0 and an
        // immediate timeout.
        val budget = (deadline - core.clock.elapsedMs()).coerceAtLeast(0)
        // Timing out cancels only this wait, not the shared run, which keeps going for other
        // callers; this caller gets BUDGET_EXHAUSTED.
        return withTimeoutOrNull(budget) { run.await() }
            ?: RunOutcome(RunOutcome.Kind.BUDGET_EXHAUSTED, true, null)
    }

    private fun startOrJoinRun(): Deferred<RunOutcome> = synchronized(runLock) {
        // A finished or cancelled run is replaced by a new async on the engine scope; an active
        // one is returned as is.
        currentRun?.takeIf { it.isActive } ?: scope.async { runSafely() }.also { currentRun = it }
    }

    /**
     * Runs a pending recovery and then the conductor. A failure is logged, marks recovery as needed
     * before the next run and ends the run as stopped; the work summary is refreshed however the run ends.
     */
    private suspend fun runSafely(): RunOutcome {
        return try {
            // The flag is cleared before recovery runs, so a recovery that throws is caught below
            // and sets it again.
            if (needsRecovery) {
                needsRecovery = false
                recovery.run()
            }
            conductor.run()
        } catch (e: CancellationException) {
            // Cancellation passes through so shutdown ends the run instead of being reported as a
            // stop.
            throw e
        } catch (e: Exception) {
            core.log.warn("conductor failed; recovery runs before the next run", e)
            needsRecovery = true
            // Every awaiting caller gets this STOPPED outcome rather than the exception.
            RunOutcome(RunOutcome.Kind.STOPPED, true, null)
        } finally {
            refreshSummary()
        }
    }

    override fun requestStop(reason: String) {
        // Only the user reason also persists a stop mark, and that waits for readiness; the
        // conductor flag and wake below happen at once for any reason.
        if (reason == STOPPED_BY_USER) {
            scope.launch {
                ready.await()
                cancel.markStoppedByUser()
                refreshSummary()
            }
        }
        conductor.stopRequested = true
        conductor.wake()
    }

    // These queries read the cached summary without suspending, so they lag state until the next
    // refreshSummary.
    override fun hasRunnableWork(classes: Set<JobClass>): Boolean =
        summary.runnableClasses.any { it in classes }

    override fun earliestRetryAtMs(): Long? = summary.earliestRetryAtMs

    override fun estimatedRemainingBytes(): Long = summary.remainingBytes

    // 0 when no heartbeat is stored or the value is not a number.
    override fun heartbeatAtMs(): Long =
        core.store.read { it.meta("run_heartbeat_at") }?.toLongOrNull() ?: 0L

    // -------- lease / work bookkeeping --------

    private fun onLeasesChanged() {
        // A failing conditions source is logged, and the conductor is still woken.
        try {
            core.conditions.setHostKind(leases.hostKind())
        } catch (e: RuntimeException) {
            core.log.warn("setHostKind failed", e)
        }
        conductor.wake()
    }

    private fun refreshSummary() {
        val s = core.state
        val owner = s.activeOwner
        // With no active owner, nothing is runnable: no classes, no retry time, zero bytes.
        if (owner == null) {
            summary = WorkSummary(emptySet(), null, 0L)
            return
        }
        val now = core.clock.nowMs()
        val classes = HashSet<JobClass>()
        var earliest: Long? = null
        var remaining = 0L
        val pageBytes = core.meter.ewmaPageBytes
        // Any paused_all value, whatever its content, pauses every job and also suppresses AUTO
        // below.
        val pausedAll = s.meta["paused_all"] != null
        for (job in s.jobs.values) {
            if (job.owner != owner || job.state != JobState.ACTIVE || job.pausedReason != null || pausedAll) continue
            // A job still needing its manifest makes its class runnable before any chapter is
            // counted.
            if (Planner.needsManifest(job)) classes.add(job.jobClass)
            for (ch in s.chapters(job.key)) {
                if (!ch.state.unfinished) continue
                // Only retry times still in the future count toward the earliest retry.
                ch.nextAttemptAt?.takeIf { it > now }?.let { candidate ->
                    earliest = earliest?.let { minOf(it, candidate) } ?: candidate
                }
                // Chapters awaiting a source add bytes to the estimate but not their class to the
                // runnable set.
                if (ch.state != ChapterState.AWAITING_SOURCE) classes.add(classOf(job, ch))
                val done = s.liveAttempts(ch.key).maxOfOrNull { it.pagesDone } ?: 0
                // Per chapter, (estimated pages minus the most pages done by any live attempt,
                // floored at 0) times the EWMA page size, truncated. Example: 20 pages, best
                // attempt 12, 150000 bytes per page gives 1200000.
                remaining += ((ch.estPages - done).coerceAtLeast(0) * pageBytes).toLong()
            }
        }
        // Due subscriptions make AUTO runnable even when no job exists for them.
        if (!pausedAll && AutoUpdatePlanner.dueSubscriptions(s, owner, now, core.policy, core.manifestRetryAt).isNotEmpty()) {
            classes.add(JobClass.AUTO)
        }
        summary = WorkSummary(classes, earliest, remaining)
    }

    // Publishes at most once per snapshotMinIntervalMs: inside the interval, one delayed publish
    // is scheduled for the rest of it. Example: interval 500, last publish at 1000, request at
    // 1200 publishes at 1500.
    private fun requestProgress() {
        val now = core.clock.elapsedMs()
        val min = core.policy.engine.snapshotMinIntervalMs
        // Long.MIN_VALUE means no publish yet; checking it first also keeps now minus MIN_VALUE
        // from overflowing.
        if (lastPublishedElapsed != Long.MIN_VALUE && now - lastPublishedElapsed < min) {
            if (pendingPublish?.isActive != true) {
                val wait = min - (now - lastPublishedElapsed)
                pendingPublish = scope.launch {
                    delay(wait)
                    publishProgress()
                }
            }
        } else {
            publishProgress()
        }
    }

    /** Elapsed time of the last published snapshot; [Long.MIN_VALUE] before the first one. */
    private var lastPublishedElapsed = Long.MIN_VALUE

    // The time is recorded before the owner check, so a call without an owner still restarts the
    // throttle interval.
    internal fun publishProgress() {
        lastPublishedElapsed = core.clock.elapsedMs()
        val owner = core.state.activeOwner ?: return
        val json = EngineJson.stringify(snapshot(owner))
        progress.value = json
        try {
            // Host callback failures are logged and do not undo the already published value.
            core.host.onProgress(json)
        } catch (e: RuntimeException) {
            core.log.warn("onProgress failed", e)
        }
    }

    private fun snapshot(owner: String): JsonObject {
        // Reads currentRun without runLock, so running can be briefly stale.
        val running = currentRun?.isActive == true
        // Planner inputs exist only while an owner is active; with no leased classes the snapshot
        // plans as if all were allowed.
        val inputs = if (core.state.activeOwner != null) {
            val now = core.clock.nowMs()
            PlannerInput(
                now,
                core.policy,
                core.state,
                core.flight,
                core.conditions.conditions.value,
                leases.classes().ifEmpty { LeaseManager.ALL_CLASSES },
                core.sourceMode(),
                { core.authUsable(it) },
                core.router,
                core.families,
                core.stats,
                core.disk,
                core.meter.ewmaPageBytes.toLong(),
                core.reResolveDue,
                core.manifestRetryAt,
                false,
                false,
                core::attemptKey,
            )
        } else null
        val (lastCommit, lastAcked) = core.store.read {
            it.lastCommitSeq(owner) to it.lastAckedSeq(owner)
        }
        return SnapshotBuilder.build(
            core.state,
            core.flight,
            core.authUsable(owner),
            SnapshotBuilder.Inputs(
                owner,
                core.clock.nowMs(),
                leases.hostKind(),
                running,
                core.meter.bytesPerSec(core.clock.elapsedMs()),
                lastCommit,
                lastAcked,
                inputs,
            ),
        )
    }

    // Placeholder with an empty owner and zero counters, shown until the first real publish.
    private fun emptySnapshotJson(): String = EngineJson.stringify(
        EngineJson.obj(
            "owner" to EngineJson.str(""),
            "atMs" to JsonNumber.of(0),
            "host" to EngineJson.str(HostKind.NONE.wire),
            "bytesPerSec" to JsonNumber.of(0),
            "lastCommitSeq" to JsonNumber.of(0),
            "lastAckedSeq" to JsonNumber.of(0),
            "series" to JsonObject(emptyMap()),
        ),
    )

    /** Cached runnability facts, refreshed by the state actor and read synchronously by [EngineControl]. */
    internal data class WorkSummary(
        val runnableClasses: Set<JobClass>,
        val earliestRetryAtMs: Long?,
        val remainingBytes: Long,
    )

    companion object {
        // Volatile so threads calling current see the engine once create has stored it.
        @Volatile
        private var instance: OfflineEngineImpl? = null

        val current: OfflineEngineImpl?
            get() = instance

        /** Returns the process-wide engine, creating, wiring and starting it on first use. Durable state
         *  lives in one database under the app's no-backup files directory. */
        fun create(
            context: Context,
            router: PageRouter,
            api: ApiGateway,
            conditions: ConditionsSource,
            clock: Clock,
            policy: OfflinePolicy,
            hostController: HostController,
        ): EngineControl = instance ?: run {
            // The application context is kept, so the process-wide engine holds no shorter-lived
            // context.
            val app = context.applicationContext
            val root = OfflineLayout.engineDir(app.noBackupFilesDir)
            val store = SqliteEngineStore.open(File(root, "engine.db"))
            // One daemon thread backs the state dispatcher, so state work runs one task at a time
            // and the thread does not keep the process alive.
            val stateThread = Executors.newSingleThreadExecutor { r -> Thread(r, "mv-offline-engine").apply { isDaemon = true } }
            val engine = OfflineEngineImpl(
                core = EngineCore(
                    policy,
                    clock,
                    store,
                    JavaEngineFiles,
                    app.filesDir,
                    router,
                    api,
                    conditions,
                    hostController,
                    AndroidEngineLog,
                    EngineCheckpoints.NONE,
                    EngineDispatchers(
                        state = stateThread.asCoroutineDispatcher(),
                        io = Dispatchers.IO,
                    ),
                    StatFsDiskSpace,
                ),
                // Failures of background tasks are reported through the engine log.
                crashHandler = { throwable -> AndroidEngineLog.warn("engine background task failed", throwable) },
            )
            // Stored before start, so current returns the engine while recovery is still running.
            instance = engine
            engine.start()
            engine
        }
    }
}
