package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.EnsureRunningReason
import local.mornimane.manhwavault.offline.contracts.EnsureRunningResult
import local.mornimane.manhwavault.offline.contracts.HostStrategy
import local.mornimane.manhwavault.offline.contracts.JobNetwork
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Decides which durable host to schedule, honouring the current OS capabilities.
 */
class HostScheduler(
    private val engine: EngineControl,
    private val extras: EngineExtras,
    private val activity: ActivityState,
    private val uidt: UidtPort,
    private val workers: WorkerPort,
    private val registry: LeaseRegistry,
    private val foreground: ForegroundStarter,
    private val state: HostStateStore,
    private val ledger: DataSyncLedger,
    private val policy: OfflinePolicy,
    private val sdkInt: Int,
    private val clock: Clock,
) {

    /**
     * Elapsed-clock moment of the last successful [syncAutoUpdates]; used to
     * debounce the periodic worker registration.
     */
    @Volatile
    private var autoUpdatesSyncedAtMs: Long? = null

    /**
     * Idempotent host entry. The order in detail:
     *
     * 1. Direct explicit intent: a user Tap/Resume stamps
     *    `lastUserIntentAtMs` and clears a hold.
     * 2. The periodic auto-update worker is synchronised.
     * 3. A remaining hold: `NOTHING_TO_DO`.
     * 4. **Cheap work probe:** no runnable work → `NOTHING_TO_DO`, without
     *    touching foreground / Uidt / Worker.
     * 5. Only then the expensive branches: foreground attempt → Uidt →
     *    user-initiated Worker.
     */
    @Synchronized
    fun ensureRunning(userInitiated: Boolean, reason: EnsureRunningReason): EnsureRunningResult {
        // (1) A direct explicit intent, also during a running job.
        if (reason == EnsureRunningReason.TAP || reason == EnsureRunningReason.RESUME) {
            // Runs before the hold check, so a Tap or Resume lifts an existing hold and this same
            // call can go on to start work.
            noteUserIntent()
        }
        // (2) Periodic auto-update registration, then (3) the hold check.
        syncAutoUpdates()
        // Auto-update registration above still runs under a hold; only transfer hosting is
        // suppressed.
        if (state.read().hold != null) return EnsureRunningResult.NOTHING_TO_DO

        // (4) Cheap work probe: with nothing to do, return immediately.
        if (!engine.hasRunnableWork(HostWork.ALL_CLASSES)) {
            return EnsureRunningResult.NOTHING_TO_DO
        }

        // (5) Foreground attempt for a visible activity. Without user work
        // nothing durable is planned.
        val visible = activity.isResumed
        val foregroundRuntimeStarted = if (visible) foreground.ensureStarted() else false

        // Only user classes get a durable host; other runnable work gets at most the foreground
        // runtime started above.
        if (!engine.hasRunnableWork(HostWork.USER_CLASSES)) {
            return if (foregroundRuntimeStarted) EnsureRunningResult.FOREGROUND_RUNNING
            else EnsureRunningResult.NOT_VISIBLE
        }

        // User work: plan a durable host.
        val durableResult = ensureDurableHost(userInitiated, visible)
        // No durable host could be planned, but the foreground runtime is
        // running — report that instead.
        return if ((durableResult == EnsureRunningResult.FAILED ||
                durableResult == EnsureRunningResult.NOT_VISIBLE) &&
            foregroundRuntimeStarted
        ) {
            // A visible foreground runtime outranks a durable host that failed or was not planned.
            EnsureRunningResult.FOREGROUND_RUNNING
        } else {
            durableResult
        }
    }

    /** Record direct user intent; this also clears a hold and a pending user stop. */
    fun noteUserIntent() {
        val nowMs = clock.nowMs()
        // Read before the update, since afterwards the hold is always null and a lifted hold could
        // no longer be told apart from no hold.
        val current = state.read()
        state.update { it.copy(lastUserIntentAtMs = nowMs, hold = null, pendingUserStopAtMs = null) }
        // A lifted hold also lifts the engine's stopped-by-user flag.
        if (current.hold != null) extras.clearStoppedByUser()
    }

    /**
     * The app has been moved to the background; if user work remains and no
     * transfer worker is active or pending, the work is handed over to
     * mv.offline.user.
     */
    @Synchronized
    fun onAppBackgrounded() {
        // A hold means we do not intend to restart on our own, not even to
        // hand over work in the background.
        if (state.read().hold != null) return
        // Unlike ensureRunning, no visibility check applies here; the worker is enqueued directly.
        if (!engine.hasRunnableWork(HostWork.USER_CLASSES)) return
        // There is already pending transfer work or an active Worker — do not add
        // another, KEEP dedups anyway.
        if (workerHostActiveOrPending()) return
        // A failed enqueue is logged and not rethrown, so backgrounding never fails on it.
        try {
            workers.enqueue(userWorkSpec())
            HostLog.i("App backgrounded with user work: mv.offline.user enqueued")
        } catch (e: Exception) {
            HostLog.e("Could not enqueue mv.offline.user on background", e)
        }
    }

    /**
     * The UI has returned visible — the new explicit cycle wipes the
     * counted plain continuations. The DataSync ledger is reset as well.
     */
    fun onAppForegrounded() {
        // Leaves the state unchanged when the count is already zero.
        state.update { if (it.plainContinuations == 0) it else it.copy(plainContinuations = 0) }
        ledger.resetForForeground()
    }

    /** Effective user_jobs network requirement. */
    fun requireUnmetered(): Boolean = extras.userJobsNetwork() == JobNetwork.UNMETERED

    /**
     * Enqueue the mv.offline.retry worker to fire at an absolute moment.
     * Called from the retry worker itself, the new request is appended after
     * the running one; otherwise an existing request is kept.
     */
    fun enqueueRetry(resumeAtMs: Long, fromWork: String?) {
        val spec = WorkRequestSpec(
            HostWork.RETRY,
            /* delayMs = */ maxOf(0L, resumeAtMs - clock.nowMs()),
            /* requireUnmetered = */ requireUnmetered(),
            /* expedited = */ false,
            /* backoffDelayMs = */ policy.hosts.backoffMs,
            /* policy = */ if (fromWork == HostWork.RETRY) WorkPolicy.APPEND_AFTER_RUNNING
            else WorkPolicy.KEEP,
        )
        workers.enqueue(spec)
    }

    /**
     * Queue the next plain continuation (mv.offline.cont) after the policy's
     * continuation delay. Called from the continuation worker itself, the new
     * request is appended after the running one; otherwise an existing request
     * is kept.
     */
    fun enqueueContinuation(fromWork: String?) {
        val spec = WorkRequestSpec(
            HostWork.CONTINUATION,
            /* delayMs = */ policy.hosts.plainContinuationDelayMs,
            /* requireUnmetered = */ requireUnmetered(),
            /* expedited = */ false,
            /* backoffDelayMs = */ policy.hosts.backoffMs,
            /* policy = */ if (fromWork == HostWork.CONTINUATION) WorkPolicy.APPEND_AFTER_RUNNING
            else WorkPolicy.KEEP,
        )
        workers.enqueue(spec)
    }

    /** Effective host strategy for the current SDK level. */
    fun effectiveStrategy(): HostStrategy = policy.effectiveHostStrategy(sdkInt)

    /**
     * Plan a durable host for user work: UIDT where the strategy and the OS
     * support it, otherwise (or when UIDT scheduling fails) the
     * mv.offline.user worker. New hosts are only planned for a visible
     * caller; a UIDT job additionally only for a user-initiated one.
     */
    private fun ensureDurableHost(userInitiated: Boolean, visible: Boolean): EnsureRunningResult {
        val strategy = effectiveStrategy()
        if (strategy == HostStrategy.UIDT && uidt.isSupported) {
            val jobId = policy.hosts.uidtJobId
            // A real UIDT execution is running — it is accepted; a Worker is
            // not enqueued in a duplicate.
            if (registry.isHeld(HostSlot.UIDT)) {
                return EnsureRunningResult.UIDT_RUNNING
            }
            val running = safePending { uidt.isRunning(jobId) }
            if (running) return EnsureRunningResult.UIDT_RUNNING

            val pending = safePending { uidt.isPending(jobId) }
            if (pending) {
                // A pending job whose network requirement differs from the
                // current policy is rescheduled only on a visible,
                // user-initiated call.
                val pendingUnmetered = try {
                    uidt.pendingRequiresUnmetered(jobId)
                } catch (e: Exception) {
                    // An unknown network requirement never triggers a reschedule.
                    null
                }
                val rescheduleForPolicyChange =
                    pendingUnmetered != null && pendingUnmetered != requireUnmetered()

                // The pending job is kept unless its network requirement differs and the call is
                // both visible and user-initiated; only then does it fall through to schedule
                // again.
                if (!rescheduleForPolicyChange || !userInitiated || !visible) {
                    return EnsureRunningResult.UIDT_SCHEDULED
                }

                HostLog.i("Rescheduling the pending UIDT job for the new network policy")
            }

            // Callers that are not visible or not user-initiated skip UIDT scheduling and go on to
            // the worker checks.
            if (userInitiated && visible) {
                val scheduled = try {
                    uidt.schedule(uidtRequest())
                } catch (e: Exception) {
                    HostLog.e("UIDT schedule threw", e)
                    // A throwing schedule is treated like a rejection, so the worker fallback
                    // below still runs.
                    UidtScheduleResult.REJECTED
                }
                if (scheduled == UidtScheduleResult.SCHEDULED) {
                    HostLog.i("UIDT job scheduled")
                    return EnsureRunningResult.UIDT_SCHEDULED
                }
                // Scheduling failed: the transfer Worker is the fallback.
                HostLog.w("UIDT schedule $scheduled; falling back to mv.offline.user")
            }
        }

        // A transfer execution under the runtime lock already exists — there
        // is no point in enqueueing another one.
        if (registry.isHeld(HostSlot.TRANSFER_WORKER)) return EnsureRunningResult.WORKER_RUNNING
        val alreadyPending = safePending { workers.isPending(HostWork.USER) }
        if (alreadyPending) return EnsureRunningResult.WORKER_ENQUEUED
        // Without a visible activity no new worker is enqueued; the work
        // stays for a later foreground trigger.
        if (!visible) return EnsureRunningResult.NOT_VISIBLE
        return try {
            workers.enqueue(userWorkSpec())
            EnsureRunningResult.WORKER_ENQUEUED
        } catch (e: Exception) {
            HostLog.e("Could not enqueue mv.offline.user", e)
            EnsureRunningResult.FAILED
        }
    }

    /**
     * Whether a transfer worker holds the lock or mv.offline.user /
     * mv.offline.cont is still pending. A failing query counts as not
     * pending.
     */
    private fun workerHostActiveOrPending(): Boolean =
        registry.isHeld(HostSlot.TRANSFER_WORKER) ||
            safePending { workers.isPending(HostWork.USER) } ||
            safePending { workers.isPending(HostWork.CONTINUATION) }

    private fun uidtRequest(): UidtRequest = UidtRequest(
        jobId = policy.hosts.uidtJobId,
        requireUnmetered = requireUnmetered(),
        estimatedDownloadBytes = engine.estimatedRemainingBytes().takeIf { it > 0 },
        minimumChunkBytes = policy.hosts.uidtMinimumNetworkChunkBytes,
        backoffMs = policy.hosts.backoffMs,
    )

    private fun userWorkSpec(): WorkRequestSpec = WorkRequestSpec(
        workName = HostWork.USER,
        delayMs = 0L,
        requireUnmetered = requireUnmetered(),
        expedited = true,
        backoffDelayMs = policy.hosts.backoffMs,
        policy = WorkPolicy.KEEP,
    )

    /**
     * Synchronise the periodic auto-update-worker registration with the
     * presence of auto subscriptions. If there are none, any outstanding
     * registration is removed.
     *
     * Debounce: registration runs at most once per
     * [OfflinePolicy.AutoUpdatePolicy.checkIntervalMs]; a change in the middle
     * of this interval is picked up by a later call. If registration fails,
     * the cached moment is left untouched so the next call retries.
     */
    private fun syncAutoUpdates() {
        val nowElapsed = clock.elapsedMs()
        val cached = autoUpdatesSyncedAtMs
        // With checkIntervalMs 60_000 and a sync at 100_000, a call at 130_000 returns early and
        // one at 160_000 runs. The elapsed clock keeps this unaffected by wall-clock changes.
        if (cached != null && nowElapsed - cached < policy.autoUpdate.checkIntervalMs) return
        try {
            if (extras.hasAutoSubscriptions()) {
                workers.ensurePeriodicAutoUpdates(
                    policy.autoUpdate.periodHours,
                    policy.autoUpdate.flexHours,
                )
            } else {
                workers.cancelPeriodicAutoUpdates()
            }
            // Set only after success, so a failed registration is retried on the next call.
            autoUpdatesSyncedAtMs = nowElapsed
        } catch (e: RuntimeException) {
            HostLog.w("Periodic auto-update registration failed", e)
        }
    }

    /** Forces the next [syncAutoUpdates] to bypass the debounce. */
    fun invalidateAutoUpdates() {
        // The field is @Volatile, so this takes effect on the next ensureRunning without taking
        // the lock.
        autoUpdatesSyncedAtMs = null
    }

    private inline fun safePending(block: () -> Boolean): Boolean =
        try {
            block()
        } catch (e: Exception) {
            // Catching the exception clears the thread's interrupt status, so it is set again for
            // callers further up.
            if (e is InterruptedException) Thread.currentThread().interrupt()
            HostLog.w("Pending-host query failed", e)
            // A failed query counts as not running or not pending, so the caller goes on to
            // schedule or enqueue rather than stall.
            false
        }
}
