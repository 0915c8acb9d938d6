/*
 * Each fake returns values from mutable fields a test sets beforehand and records what the host
 * calls. Calls go into lists or counters that the test reads afterwards. FakeEngine replays one
 * scripted outcome and reports runnable work only for configured job classes. FakeWorkers and
 * FakeUidt let scheduling code see its own enqueued work as pending. The snapshot helper builds
 * the progress JSON that notification code turns into text.
 */
package local.mornimane.manhwavault.offline.host

import kotlinx.coroutines.flow.MutableStateFlow
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.EngineLease
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork
import local.mornimane.manhwavault.offline.contracts.RunOutcome

/** Test doubles for the host's ports: an engine with scripted outcomes and recording ports. */
class FakeClock(var now: Long = 1_000_000L) : Clock {
    /**
     * Both readings share one field, so assigning now moves elapsed and wall time together.
     */
    override fun elapsedMs(): Long = now
    override fun nowMs(): Long = now
}

class FakeEngine(
    var runnable: Set<JobClass> = emptySet(),
    var outcome: RunOutcome = RunOutcome(RunOutcome.Kind.DRAINED, false, null),
) : EngineControl {
    var retryAtMs: Long? = null
    var remainingBytes = 0L
    val stops = mutableListOf<String>()
    val leases = mutableListOf<HostKind>()
    var onRun: () -> Unit = {}
    override val progressJson = MutableStateFlow("")
    /**
     * Records each requested kind. The returned lease's close does nothing.
     */
    override fun acquireLease(kind: HostKind, budgetMs: Long?): EngineLease {
        leases += kind
        return object : EngineLease {
            override val kind = kind
            override fun close() {}
        }
    }
    /**
     * outcome is read before onRun runs, so an onRun that swaps outcome affects only the next
     * call.
     */
    override suspend fun runUntilIdle(lease: EngineLease): RunOutcome = outcome.also { onRun() }
    override fun requestStop(reason: String) { stops += reason }
    /**
     * True only if some asked class is in runnable; an empty set gives false.
     */
    override fun hasRunnableWork(classes: Set<JobClass>): Boolean = classes.any { it in runnable }
    override fun earliestRetryAtMs(): Long? = retryAtMs
    override fun estimatedRemainingBytes(): Long = remainingBytes
    override fun heartbeatAtMs(): Long = 0L
}

class FakeExtensions(var network: JobNetwork = JobNetwork.ANY, var autoSubs: Boolean = false) : EngineHostExtensions {
    var cleared = 0
    override fun userJobsNetwork() = network
    override fun hasAutoSubscriptions() = autoSubs
    override fun pauseFromNotification() {}
    override fun cancelFromNotification() {}
    override fun markStoppedByUser(atMs: Long) {}
    /**
     * Counts calls so a test can check the stop flag was cleared.
     */
    override fun clearStoppedByUser() { cleared++ }
}

class FakeActivity(override var isResumed: Boolean = false) : ActivityState

class FakeStarter : ForegroundStarter {
    var starts = 0
    override var isRunning = false
    override fun ensureStarted(): Boolean { starts++; return true }
}

class FakeWorkers : WorkerPort {
    val enqueued = mutableListOf<WorkRequestSpec>()
    val pending = mutableSetOf<String>()
    var periodic: Pair<Int, Int>? = null
    var periodicCancels = 0
    override fun isPending(name: String) = name in pending
    /**
     * Enqueueing marks the work name pending, and nothing removes it, so later isPending checks
     * report it.
     */
    override fun enqueue(spec: WorkRequestSpec) { enqueued += spec; pending += spec.workName }
    /**
     * Keeps only the latest period and flex hours.
     */
    override fun ensurePeriodicAutoUpdates(periodHours: Int, flexHours: Int) { periodic = periodHours to flexHours }
    override fun cancelPeriodicAutoUpdates() { periodicCancels++ }
}

class FakeUidt(override var isSupported: Boolean = true) : UidtPort {
    /**
     * Every schedule call returns this, whatever the request.
     */
    var result = UidtScheduleResult.SCHEDULED
    var pendingUnmetered: Boolean? = null
    val scheduled = mutableListOf<UidtRequest>()
    override fun isRunning(jobId: Int) = false
    /**
     * A pending job exists exactly when pendingUnmetered is set; its value says whether that job
     * needs unmetered.
     */
    override fun isPending(jobId: Int) = pendingUnmetered != null
    override fun pendingRequiresUnmetered(jobId: Int) = pendingUnmetered
    override fun schedule(request: UidtRequest): UidtScheduleResult { scheduled += request; return result }
}

class FakeNotifier : HostNotifier {
    /**
     * notices and deltas grow together, so entries at the same index come from one call.
     */
    val notices = mutableListOf<Pair<HostNotice, Long?>>()
    val deltas = mutableListOf<Int>()
    override fun onHostKindChanged(kind: HostKind) {}
    override fun engineAttention(kind: String, text: String) {}
    override fun attachUidt(handle: UidtJobHandle) {}
    override fun detachUidt(handle: UidtJobHandle) {}
    override fun onProgress(snapshotJson: String) {}
    override fun notice(notice: HostNotice, snapshotJson: String, committedDelta: Int, retryAtMs: Long?) {
        notices += notice to retryAtMs
        deltas += committedDelta
    }
}

object NoWakeLocks : WakeLockPort {
    /**
     * Hands back a closeable that does nothing.
     */
    override fun acquire(timeoutMs: Long): AutoCloseable = AutoCloseable {}
}

class FakeHandle(override val jobId: Int) : UidtJobHandle {
    val finished = mutableListOf<Boolean>()
    /**
     * Collects every snapshot sent to showProgress; finished records each reschedule flag.
     */
    val shown = mutableListOf<String>()
    override fun showProgress(snapshotJson: String) { shown += snapshotJson }
    override fun reportEstimatedBytes(downloadBytes: Long) {}
    override fun reportTransferredBytes(downloadBytes: Long) {}
    override fun finish(reschedule: Boolean) { finished += reschedule }
}

/** A progress snapshot with one downloading series. */
fun snapshot(committed: Int, total: Int = 5): String =
    """{"owner":"o","host":"worker-fgs","bytesPerSec":0,"series":{"1":{"seriesId":1,"state":"downloading",""" +
        """"committedChapters":$committed,"totalChapters":$total,"pagesDone":10,"pagesTotalEstimate":50,"sources":["mangadex"]}}}"""
