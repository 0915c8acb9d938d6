/*
 * Runs one offline download run. A loop asks Planner for actions and launches the network calls
 * they need on a child I/O scope. Each call reports its result back as an Event through a channel,
 * and the loop applies these events one at a time, so engine state is only changed from the loop.
 * The loop ends on a stop request, a lost lease, a passed budget deadline, or when the planner
 * reports idle. After a normal end, all calls are cancelled and joined, leftover events are
 * applied, resolves still in flight are rolled back, and the flight records are cleared.
 */
package local.mornimane.manhwavault.offline.engine

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import local.mornimane.manhwavault.offline.contracts.ApiResult
import local.mornimane.manhwavault.offline.contracts.ErrorClass
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.PageJob
import local.mornimane.manhwavault.offline.contracts.PageOutcome
import local.mornimane.manhwavault.offline.contracts.ResolvedChapter
import local.mornimane.manhwavault.offline.contracts.RunOutcome
import local.mornimane.manhwavault.offline.contracts.ServerManifest

/**
 * I/O coordinator: turns [Planner] actions into network calls and applies
 * their results, one at a time, on the run loop's event inbox.
 */
internal class Conductor(
    internal val core: EngineCore,
    private val leases: LeaseManager,
    private val executor: AttemptExecutor,
    private val journal: CommitJournal,
    private val steps: SeriesSteps,
    private val onProgress: () -> Unit,
) {
    /** Result-completion events — all application happens on this loop's inbox. */
    sealed interface Event {
        /**
         * Carries the attempt key captured when the fetch was dispatched, together with the
         * attempt id and page index, so the handler can match the outcome to its page.
         */
        class Page(val attemptId: String, val idx: Int, val attemptKey: String, val outcome: PageOutcome) : Event
        class Resolve(val key: ChapterKey, val ticket: ResolveTicket, val result: ApiResult<ResolvedChapter>) : Event
        class Manifest(val key: SeriesKey, val result: ApiResult<ServerManifest>) : Event
        class Subscription(val key: SeriesKey, val result: ApiResult<ServerManifest>) : Event
        class Cover(val key: SeriesKey, val outcome: PageOutcome) : Event
        /**
         * Carries no result and handling it does nothing; receiving it only ends the loop's wait
         * early so the next turn replans.
         */
        data object Wake : Event
    }

    /** Inbox of the current run; null while no run is active. */
    @Volatile private var events: Channel<Event>? = null
    /**
     * Read only between loop turns, so setting it does not interrupt calls already launched. A run
     * resets it to false when it starts, so a request made before run begins is dropped.
     */
    @Volatile var stopRequested = false

    /** Attempts whose staging directory was created during this run. */
    private val stagingReady = HashSet<String>()

    /**
     * Does not suspend, since trySend on the unlimited inbox never waits. While no run is active,
     * events is null and the call does nothing.
     */
    fun wake() { events?.trySend(Event.Wake) }

    /**
     * Drives plan→dispatch until the planner says idle (or the run honours a
     * stop / exhausts its budget).
     */
    suspend fun run(): RunOutcome = coroutineScope {
        // Unlimited capacity means report can always enqueue without waiting for the loop to
        // drain.
        val inbox = Channel<Event>(Channel.UNLIMITED)
        events = inbox
        stopRequested = false
        // Clearing this makes dispatch create each attempt's staging directory again, once, in the
        // new run.
        stagingReady.clear()
        val policy = core.policy
        core.writer.write { it.meta("last_run_started_at", core.clock.nowMs().toString()) }

        // Runs beside the loop until it is cancelled once the loop exits.
        val heartbeat = launch { runHeartbeat(policy) }
        // A child of the run's job, so cancelling callJob stops every launched network call while
        // the loop itself keeps running.
        val callJob = Job(coroutineContext[Job])
        val callScope = CoroutineScope(coroutineContext + callJob + core.dispatchers.io)

        lateinit var outcome: RunOutcome
        try {
            // MIN_VALUE means "never planned", which forces maintenance and a hedge tick on the
            // first turn.
            var lastPlannedAt = Long.MIN_VALUE
            var emptyBatches = 0
            while (true) {
                val nowElapsed = core.clock.elapsedMs()

                // Hard stops between loop turns.
                if (stopRequested || !leases.isHeld()) {
                    outcome = RunOutcome(RunOutcome.Kind.STOPPED, false, null)
                    break
                }
                val deadline = leases.deadlineElapsed()
                // A null deadline means the lease sets no time budget.
                if (deadline != null && nowElapsed >= deadline) {
                    outcome = RunOutcome(RunOutcome.Kind.BUDGET_EXHAUSTED, true, null)
                    break
                }

                // Only maintenance and hedgeTick are gated by the tick; Planner.plan runs every
                // turn. Example: with a 500 ms tick and the last pass at elapsed 10000, a turn at
                // 10300 skips maintenance, while one at 10500 runs it.
                val runPlanner = lastPlannedAt == Long.MIN_VALUE || nowElapsed - lastPlannedAt >= policy.engine.plannerTickMs
                if (runPlanner) {
                    maintenance()
                    lastPlannedAt = nowElapsed
                }
                val input = plannerInput(hedgeTick = runPlanner)
                val actions = Planner.plan(input)
                var dispatched = false
                for (action in actions) {
                    // Every action is executed even after one returns false; dispatched becomes
                    // true if any of them started something.
                    if (execute(action, callScope, inbox)) dispatched = true
                }
                steps.checkCompletion()
                onProgress()

                // A non-empty plan that dispatched nothing; warn, rate-limited.
                if (actions.isNotEmpty() && !dispatched) {
                    // The counter is never reset during a run, so this logs on the 1st, 501st,
                    // 1001st… ineffective batch.
                    if (emptyBatches++ % 500 == 0) core.log.warn("planned actions had no effect: ${actions.take(4)}")
                }

                // The loop counts as busy if this turn started work or any call is still in
                // flight, and then it just waits for events.
                val busy = (actions.isNotEmpty() && dispatched) || !core.flight.isEmpty
                if (!busy) {
                    // Recompute against the *current* state: the batch just dispatched
                    // may have moved work in flight.
                    val idleInput = plannerInput(hedgeTick = false)
                    val idle = Planner.idleOutcome(idleInput)
                    val resumeAt = idle.resumeAtMs
                    // With no configured resolve retry delays this is 0, so only a retry already
                    // due keeps the run alive.
                    val retryMaxMs = policy.transfer.resolveRetryDelaysMs.maxOrNull() ?: 0L
                    val starvation = Planner.stuckWork(idleInput)
                    if (starvation.isNotEmpty()) {
                        core.log.warn("runnable work could not start: $starvation")
                    }
                    // Keep waiting only for a retry due within the longest resolve retry delay.
                    val retryWillWake = idle.kind == RunOutcome.Kind.WAITING_RETRY &&
                        resumeAt != null && starvation.isEmpty() && resumeAt - core.clock.nowMs() <= retryMaxMs
                    // Example: with retry delays [1000, 5000, 30000], a retry 20 s away keeps the
                    // loop waiting, while one 60 s away ends the run with the idle outcome. Any
                    // starving work also ends it.
                    if (!retryWillWake) {
                        outcome = idle
                        break
                    }
                }

                // Wait for the next event or the next planner tick, whichever comes first.
                val sleepMs = if (lastPlannedAt != Long.MIN_VALUE)
                    (policy.engine.plannerTickMs - (core.clock.elapsedMs() - lastPlannedAt)).coerceAtLeast(1) else 1L
                // Waits until the next planner tick at most. Example: with a 500 ms tick and the
                // last pass 200 ms ago, it waits up to 300 ms. coerceAtLeast(1) keeps the timeout
                // positive once the tick has already passed.
                val first = select<Event?> {
                    inbox.onReceive { it }
                    onTimeout(sleepMs) { null }
                }
                if (first != null) {
                    // All events that arrived are applied before the next planner pass, so a burst
                    // of results costs one plan.
                    handle(first)
                    // drain whatever else arrived — one planner pass for the whole batch
                    while (true) handle(inbox.tryReceive().getOrNull() ?: break)
                }
            }
        } catch (e: Throwable) {
            // On failure or cancellation, new wakes are no longer posted, and calls and heartbeat
            // are cancelled without being joined. The error is rethrown, so settleAfterRun and the
            // final writes are skipped on this path.
            events = null
            callJob.cancel()
            heartbeat.cancel()
            throw e
        }
        // Clearing events first stops wake from posting. cancelAndJoin waits until every call
        // coroutine has run its finally block and queued its event, so settleAfterRun sees all
        // results.
        events = null
        heartbeat.cancel()
        callJob.cancelAndJoin()
        settleAfterRun(inbox)
        // Pending writes are flushed before the outcome is recorded in meta.
        core.writer.flush()
        core.writer.write { it.meta("last_outcome", outcome.kind.name.lowercase()) }
        onProgress()
        core.log.info("run ended: $outcome")
        outcome
    }

    /**
     * Built fresh for each plan from core's current objects. An empty lease class set falls back
     * to all classes, and the disk view is refreshed as a side effect of building the input.
     */
    private fun plannerInput(hedgeTick: Boolean) = PlannerInput(
        core.clock.nowMs(),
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
        core.disk.also { it.refresh() },
        core.meter.ewmaPageBytes.toLong(),
        core.reResolveDue,
        core.manifestRetryAt,
        hedgeTick,
        leases.autoUpdateRun(),
        core::attemptKey,
    )

    /** Maintenance at the planner tick cadence: storage-pause resume and expired paused attempts. */
    private suspend fun maintenance() {
        // Only jobs of the active owner are considered; with no active owner there is no
        // maintenance.
        val owner = core.state.activeOwner ?: return
        val nowMs = core.clock.nowMs()
        // Storage pauses resume by themselves once there's room again.
        val parkedOnSpace = core.state.jobs.values.filter { it.owner == owner && it.pausedReason == PauseReason.STORAGE }
        // The disk is refreshed only when some job is parked for storage. All such jobs resume in
        // a single write once usage is no longer below the floor.
        if (parkedOnSpace.isNotEmpty()) {
            core.disk.refresh()
            if (!core.disk.belowFloor()) {
                core.writer.write { w -> parkedOnSpace.forEach { w.job(it.copy(pausedReason = null, updatedAt = nowMs)) } }
                core.emit(EngineEvent.State(owner, "resumed", "storage-available"))
            }
        }
        // Paused attempts whose pause expired, unless their chapter is parked or
        // a resolve for it is in flight, are retired as lost.
        val stuck = core.state.attempts.values.filter {
            // A null pausedUntil is treated as never expiring, so such attempts are never retired
            // here.
            it.state == AttemptState.PAUSED && (it.pausedUntil ?: Long.MAX_VALUE) < nowMs &&
                core.state.chapter(it.chapterKey)?.state != ChapterState.PARKED &&
                !core.flight.resolves.containsKey(it.chapterKey)
        }
        // Retired attempts are moved to the LOST state.
        if (stuck.isNotEmpty()) executor.retire(stuck, AttemptState.LOST)
    }

    private suspend fun execute(action: PlannerAction, callScope: CoroutineScope, channel: Channel<Event>): Boolean {
        when (action) {
            // Always counts as dispatched, because the method's final return is true.
            PlannerAction.PauseStorage -> executor.pauseStorage()
            is PlannerAction.FetchManifest -> {
                val row = core.state.job(action.series) ?: return false
                // flight.manifests acts as a set, so a second request for a series already being
                // fetched returns false and launches nothing.
                if (!core.flight.manifests.add(action.series)) return false
                val variants = core.api.features().contains("variants-v1")
                callScope.launch {
                    // This starts as the cancelled placeholder, so if the call is cancelled before
                    // returning, the finally block still reports an event.
                    var result: ApiResult<ServerManifest> = CANCELLED_RESULT
                    try {
                        result = call { fetchOfflineManifest(this@Conductor, row, variants) }
                    } finally {
                        report(channel, Event.Manifest(action.series, result))
                    }
                }
            }
            is PlannerAction.CheckSubscription -> {
                if (!core.flight.subscriptionChecks.add(action.series)) return false
                val variants = core.api.features().contains("variants-v1")
                callScope.launch {
                    var result: ApiResult<ServerManifest> = CANCELLED_RESULT
                    try {
                        result = call { fetchSubscriptionManifest(this@Conductor, action, variants) }
                    } finally {
                        report(channel, Event.Subscription(action.series, result))
                    }
                }
            }
            is PlannerAction.FetchCover -> {
                val row = core.state.job(action.series) ?: return false
                val coverUrl = row.coverUrl ?: return false
                if (!core.flight.covers.add(action.series)) return false
                val dir = core.seriesDir(row)
                // Cover fetches use lane laneOf(row, null) and priority 0, and are staged in the
                // series directory under the "cover" stem.
                val job = PageJob(row.owner, laneOf(row, null), coverUrl, row.coverHeaders, dir, "cover", "cover-${row.seriesId}", 0,
                    core.policy.disk.inflightDefaultBytes)
                callScope.launch {
                    var outcome: PageOutcome = CANCELLED_PAGE
                    try {
                        // This sits inside the try block, so even if creating the directory
                        // throws, the finally block still reports a Cover event.
                        core.files.mkdirs(dir)
                        outcome = fetch { core.router.fetchPage(job) }
                    } finally {
                        report(channel, Event.Cover(action.series, outcome))
                    }
                }
            }
            is PlannerAction.Resolve -> {
                // When the resolve cannot begin, this still counts as progress if the chapter is
                // waiting for a source, which stops the loop from warning about an empty batch.
                if (!executor.beginResolve(action)) return core.state.chapter(action.chapter)?.state == ChapterState.AWAITING_SOURCE
                // The ticket is read back from flight after beginResolve; if there is none, no
                // call is launched.
                val ticket = core.flight.resolves[action.chapter] ?: return false
                val key = action.chapter
                callScope.launch {
                    var result: ApiResult<ResolvedChapter> = CANCELLED_RESULT
                    try {
                        result = call { resolveChapterFor(this@Conductor, key, ticket, action) }
                    } finally {
                        report(channel, Event.Resolve(key, ticket, result))
                    }
                }
            }
            is PlannerAction.DispatchPages -> return dispatch(action, callScope, channel)
            is PlannerAction.Commit -> return journal.commitChapter(action.attemptId)
        }
        return true
    }

    /** Claims the pending pages of the attempt and starts their fetches. */
    private suspend fun dispatch(action: PlannerAction.DispatchPages, callScope: CoroutineScope, channel: Channel<Event>): Boolean {
        // A missing attempt, job or chapter row, or an attempt that is not ACTIVE, dispatches
        // nothing.
        val attempt = core.state.attempts[action.attemptId] ?: return false
        if (attempt.state != AttemptState.ACTIVE) return false
        val job = core.state.job(SeriesKey(attempt.owner, attempt.seriesId)) ?: return false
        val chr = core.state.chapter(attempt.chapterKey) ?: return false
        // The staging directory is created once per attempt per run.
        if (stagingReady.add(attempt.attemptId)) {
            // Directory creation is blocking file I/O, so it is moved to the I/O dispatcher off
            // the loop.
            withContext(core.dispatchers.io) { core.files.mkdirs(File(attempt.stagingPath)) }
        }
        val lane = core.laneForAttempt(attempt)
        val attemptKey = core.attemptKey(attempt.attemptId)
        val jobSel = job.jobClass.lane.ordinal.toLong()
        // The priority packs lane ordinal into bits 48 and up, chapter order (clamped to 24 bits)
        // into bits 20–43, and page index (clamped to 20 bits) into the low bits. Example: lane 1,
        // chapter 3, page 7 gives (1 shl 48) or (3 shl 20) or 7 = 281474979856391.
        val chrSel = chr.ord.coerceIn(0, 0xFFFFFF).toLong()
        var started = 0
        for (idx in action.indexes) {
            // Pages that are missing, not PENDING, already in flight or without a URL are skipped,
            // so a repeated action cannot start the same page twice.
            val page = core.state.page(attempt.attemptId, idx) ?: continue
            if (page.state != PageState.PENDING) continue
            if (core.flight.pages.containsKey(attempt.attemptId to idx)) continue // already in flight
            val url = attempt.urls.getOrNull(idx) ?: continue
            // The page is recorded in flight before its fetch is launched, so later turns skip it
            // while it runs.
            core.flight.addPage(attempt.attemptId, idx, PageTicket(attemptKey, attempt.family, lane, job.key))
            val pageJob = PageJob(attempt.owner, lane, url, attempt.headers, File(attempt.stagingPath),
                OfflineLayout.pageFileStem(idx), attemptKey,
                // priority: lane, then chapter order, then page index
                (jobSel shl 48) or (chrSel shl 20) or idx.toLong().coerceAtMost(0xFFFFF),
                core.policy.disk.inflightDefaultBytes)
            callScope.launch {
                var outcome: PageOutcome = CANCELLED_PAGE
                try {
                    outcome = fetch { core.router.fetchPage(pageJob) }
                } finally {
                    report(channel, Event.Page(attempt.attemptId, idx, attemptKey, outcome))
                }
            }
            started++
        }
        // onPageDispatched is called once per dispatch, and only when at least one page started.
        if (started > 0) executor.onPageDispatched(attempt)
        return started > 0
    }

    private suspend fun handle(event: Event) {
        when (event) {
            Event.Wake -> Unit
            is Event.Page -> executor.onPageOutcome(event.attemptId, event.idx, event.attemptKey, event.outcome)
            is Event.Resolve -> executor.onResolveResult(event.key, event.ticket, event.result)
            is Event.Manifest -> steps.onManifest(event.key, event.result)
            is Event.Subscription -> steps.onSubscription(event.key, event.result)
            is Event.Cover -> steps.onCover(event.key, event.outcome)
        }
    }

    /** After the run: handle leftover events and roll back resolves still in flight. */
    private suspend fun settleAfterRun(channel: Channel<Event>) {
        // Runs after the calls were joined, so this drain applies every result they reported.
        while (true) handle(channel.tryReceive().getOrNull() ?: break)
        val orphans = core.flight.resolves.keys.mapNotNull { core.state.chapter(it) }
            .filter { it.state == ChapterState.RESOLVING }
        // Chapters left RESOLVING by a cancelled resolve go back to PENDING in one write.
        if (orphans.isNotEmpty()) core.writer.write { w -> orphans.forEach { w.chapter(it.copy(state = ChapterState.PENDING)) } }
        // Cancel the calls of attempts that still had pages in flight.
        val orphanPages = core.flight.pages.keys.map { it.first }.toSet()
        // Collected per attempt id, so each attempt's calls are cancelled once no matter how many
        // of its pages were in flight.
        orphanPages.forEach { core.cancelAttemptCalls(it) }
        core.flight.clear()
    }

    private suspend fun report(channel: Channel<Event>, event: Event) {
        // NonCancellable lets a call coroutine that is already cancelled still send from its
        // finally block; on the unlimited inbox the send completes at once.
        withContext(NonCancellable) { channel.send(event) }
    }

    /** Runs an API call; unexpected exceptions become a transient failure, cancellation is rethrown. */
    private suspend fun <T> call(block: suspend () -> ApiResult<T>): ApiResult<T> = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        core.log.warn("call failed", e)
        // Uses the exception's class simple name when it has no message.
        ApiResult.Failed(ErrorClass.HOST_TRANSIENT, null, null, null, e.message ?: e.javaClass.simpleName)
    }

    /** Same as [call], for page fetches. */
    private suspend fun fetch(block: suspend () -> PageOutcome): PageOutcome = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        core.log.warn("fetchPage failed", e)
        PageOutcome.Failed(ErrorClass.HOST_TRANSIENT, null, null, e.message ?: e.javaClass.simpleName)
    }

    private companion object {
        /**
         * These are the results reported when a launched call ends before producing one of its
         * own.
         */
        val CANCELLED_RESULT = ApiResult.Failed(ErrorClass.CANCELLED, null, null, null, "cancelled")
        val CANCELLED_PAGE = PageOutcome.Failed(ErrorClass.CANCELLED, null, null, "cancelled")
    }
}
