package local.mornimane.manhwavault.offline.engine

import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import local.mornimane.manhwavault.offline.contracts.ApiGateway
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.ConditionsSource
import local.mornimane.manhwavault.offline.contracts.HostController
import local.mornimane.manhwavault.offline.contracts.Lane
import local.mornimane.manhwavault.offline.contracts.OfflineLayout
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.PageRouter
import local.mornimane.manhwavault.offline.contracts.SourceMode

/**
 * EngineCore — holds the wired contracts and the shared engine facilities, the single
 * [EngineState], the per-series locks and the [EngineEvent] bus, the disk guard, and the
 * non-suspending [router] facade.
 */
class EngineCore(
    // ── construction parameters ─────────────────────────────────────────────────
    val policy: OfflinePolicy,
    val clock: Clock,
    val store: EngineStore,
    val files: EngineFiles,
    /** The app `filesDir`; the root for the disk guard and the owner-root validator. */
    val filesDir: File,
    val router: PageRouter,
    val api: ApiGateway,
    val conditions: ConditionsSource,
    val host: HostController,
    val log: EngineLog,
    val checkpoints: EngineCheckpoints,
    val dispatchers: EngineDispatchers,
    val diskSpace: DiskSpace,
    val random: SecureRandom = SecureRandom(),
) {
    /** The auth state that blocked work: only a different AuthState clears it. */
    var authBlockedState: Any? = null

    // ── mutable runtime ─────────────────────────────────────────────────────────
    /** The attempt/job indexes. */
    val state = EngineState()
    /** The batched store writer. */
    val writer =
        BatchedWriter(store, state, policy.engine.pageBatchMaxRows, checkpoints)
    /** The in-flight page ledger. */
    val flight = InFlight()
    val families = SourceFamilies(policy.families)
    val stats = AttemptStats()
    val meter = TransferMeter(policy.selection.defaultPageBytes)
    val disk = DiskGuard(policy.disk, diskSpace, filesDir, clock::elapsedMs)
    val ownerRoots = OwnerRootValidator(filesDir)
    /** Attempts with a pending re-resolve. */
    val reResolveDue = HashSet<String>()
    /** Per-attemptId epoch, bumped by [cancelAttemptCalls]. */
    private val epochs = HashMap<String, Int>()
    /** Manifest-fetch retry times after a failure. */
    val manifestRetryAt = HashMap<SeriesKey, Long>()

    /**
     * Events are not replayed. When collectors leave 64 events unconsumed, tryEmit returns false
     * and the event is dropped.
     */
    private val eventFlow = MutableSharedFlow<EngineEvent>(extraBufferCapacity = 64)
    /** The event bus; [emit] uses the non-blocking `tryEmit`. */
    val events: SharedFlow<EngineEvent> = eventFlow.asSharedFlow()
    fun emit(event: EngineEvent) {
        eventFlow.tryEmit(event)
    }

    /**
     * Keeps the low 24 bits of a random long in hex, at most six digits (for example "3fa9c1"), so
     * attempt keys from another engine instance do not match this one's.
     */
    private val instanceNonce = random.nextLong().and(0xffffffL).toString(16)
    private val seriesLocks = HashMap<SeriesKey, Mutex>()
    /** Series that were deleted. */
    val deletedSeries = HashSet<SeriesKey>()

    fun seriesLock(key: SeriesKey): Mutex = seriesLocks.getOrPut(key) { Mutex() }

    /** The attempt call key: `attemptId.instanceNonce.epoch`. */
    fun attemptKey(attemptId: String): String =
        "$attemptId.$instanceNonce.${epochs[attemptId] ?: 0}"

    /**
     * Cancel the attempt's router calls, bump its epoch and clear its page ledger; the
     * teardown itself is left to the caller.
     */
    fun cancelAttemptCalls(attemptId: String) {
        // A router failure is logged and swallowed, so the epoch bump and ledger clear still run.
        try { router.cancelAttempt(attemptKey(attemptId)) } catch (e: RuntimeException) { log.warn("cancelAttempt failed", e) }
        // A new epoch changes the attempt key, for example "a1.3fa9c1.0" to "a1.3fa9c1.1", so
        // later router calls for the attempt do not match the cancelled key.
        epochs[attemptId] = (epochs[attemptId] ?: 0) + 1
        for (page in flight.pagesOf(attemptId)) flight.removePage(attemptId, page)
    }

    private val queued = HashMap<String, Queued>()
    private class Queued(val family: String, val lane: Lane, val pages: Int)

    /** Re-sync the router's queued-page counters to the attempt's pending pages. */
    fun syncQueued(attemptId: String) {
        val attempt = state.attempts[attemptId]
        val newQueued = if (attempt != null && attempt.state == AttemptState.ACTIVE) {
            state.pages(attemptId).count { it.state == PageState.PENDING }
        } else 0
        val prior = queued[attemptId]
        // If nothing was reported and nothing is pending, there is no counter to adjust. Past this
        // point, a null prior means newQueued > 0, which needs an active attempt.
        if (prior == null && newQueued == 0) return
        // Reusing the recorded family and lane sends a decrement to the counter that got the
        // increment, even after the attempt row is gone.
        val family = prior?.family ?: attempt!!.family
        val lane = prior?.lane ?: laneForAttempt(attempt!!)
        val delta = newQueued - (prior?.pages ?: 0)
        if (delta != 0) {
            try {
                // The byte estimate scales the page delta by the running page size. With -3 pages
                // at 200000 bytes, it is -600000.
                router.reportQueued(family, lane, delta, (delta * meter.ewmaPageBytes).toLong())
            } catch (e: RuntimeException) { log.warn("reportQueued failed", e) }
        }
        // Dropping the entry at zero lets the next idle sync return early.
        if (newQueued == 0) queued.remove(attemptId) else queued[attemptId] = Queued(family, lane, newQueued)
    }

    /** The lane of the work an attempt carries. */
    fun laneForAttempt(attempt: AttemptRow): Lane {
        // Repair attempts take the repair lane whatever their job's lane would be.
        if (attempt.role == AttemptRole.REPAIR) return Lane.REPAIR
        val job = state.job(SeriesKey(attempt.owner, attempt.seriesId))
            ?: return Lane.MANUAL
        return laneOf(job, state.chapter(attempt.chapterKey))
    }

    /** The persisted source mode; falls back to the policy default. */
    fun sourceMode(): SourceMode =
        state.meta["source_mode"]?.let { stored -> SourceMode.values().firstOrNull { it.wire == stored } }
            ?: policy.selection.defaultMode

    /** The per-series directory of a job. */
    fun seriesDir(job: JobRow): File = state.seriesDir(job)

    /** Whether the owner's auth state is usable; a still-blocked auth state is not. */
    fun authUsable(owner: String): Boolean {
        // If reading the auth state fails, the owner counts as unusable and the stored block is
        // left as it is.
        val auth = try { api.authState(owner) } catch (e: RuntimeException) { log.warn("authState failed", e); return false }
        val blocked = authBlockedState
        if (blocked != null) {
            if (blocked == auth) return false
            authBlockedState = null
        }
        return auth.mode != "none"
    }

    fun newAttemptId(): String = OfflineLayout.newAttemptId(random)
}
