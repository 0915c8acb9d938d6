/*
 * These tests check HostScheduler's choice between a UIDT job, the user worker, a foreground start
 * and doing nothing. The scheduler is built on fakes, with the SDK level and policy as knobs. The
 * fakes record starts, UIDT requests, enqueued and periodic work, and extension clears. The
 * in-memory store shows holds, continuation counts and data-sync intervals. FakeClock moves only
 * when a test advances it.
 */
package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.EnsureRunningReason.APP_OPEN
import local.mornimane.manhwavault.offline.contracts.EnsureRunningReason.AUTO
import local.mornimane.manhwavault.offline.contracts.EnsureRunningReason.TAP
import local.mornimane.manhwavault.offline.contracts.EnsureRunningResult
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.JobNetwork
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostSchedulerTest {
    private val clock = FakeClock()
    private val engine = FakeEngine(runnable = setOf(JobClass.MANUAL))
    private val ext = FakeExtensions()
    /**
     * The fake Activity starts resumed, so the app counts as visible until a test clears
     * isResumed.
     */
    private val activity = FakeActivity(isResumed = true)
    private val uidt = FakeUidt()
    private val workers = FakeWorkers()
    private val starter = FakeStarter()
    private val state = InMemoryHostStateStore()

    /**
     * Each call builds a new scheduler, lease registry and ledger over the same fakes and state.
     */
    private fun scheduler(sdk: Int = 35, policy: OfflinePolicy = OfflinePolicy()) = HostScheduler(
        engine, EngineExtras(engine, policy, ext), activity, uidt, workers, LeaseRegistry(), starter, state,
        DataSyncLedger(state, policy), policy, sdk, clock,
    )

    @Test
    fun holdKeepsHostsOffUntilATapLiftsIt() {
        // There is a TASK_MANAGER hold and a pending user stop. An "app open" does not lift them,
        // so nothing starts.
        state.update { it.copy(hold = HostHold(HoldReason.TASK_MANAGER, 5), pendingUserStopAtMs = 5) }
        val s = scheduler()
        assertEquals(EnsureRunningResult.NOTHING_TO_DO, s.ensureRunning(true, APP_OPEN))
        assertEquals(0, starter.starts)

        // A tap lifts both. The state keeps only lastUserIntentAtMs, the extensions are cleared
        // once and the starter runs once.
        assertEquals(EnsureRunningResult.UIDT_SCHEDULED, s.ensureRunning(true, TAP))
        assertEquals(HostState(lastUserIntentAtMs = clock.now), state.read())
        assertEquals(1, ext.cleared)
        assertEquals(1, starter.starts)

        // With nothing runnable, even a tap has nothing to do.
        engine.runnable = emptySet()
        assertEquals(EnsureRunningResult.NOTHING_TO_DO, scheduler().ensureRunning(true, TAP))
    }

    @Test
    fun uidtNeedsAVisibleUserInitiatedCallerElseTheUserWorkerTakesTheWork() {
        ext.network = JobNetwork.UNMETERED
        engine.remainingBytes = 5_000_000
        val s = scheduler()
        assertEquals(EnsureRunningResult.UIDT_SCHEDULED, s.ensureRunning(true, TAP))
        // The request carries requireUnmetered=true from the UNMETERED network and the 5,000,000
        // remaining bytes.
        assertEquals(listOf(UidtRequest(1, true, 5_000_000, 256L * 1024, 30_000)), uidt.scheduled)

        assertEquals(EnsureRunningResult.WORKER_ENQUEUED, s.ensureRunning(false, AUTO))
        // The second call still reports WORKER_ENQUEUED, but the pending work means only one KEEP
        // request is made, with no delay.
        assertEquals(EnsureRunningResult.WORKER_ENQUEUED, s.ensureRunning(false, AUTO))
        assertEquals(listOf(WorkRequestSpec("mv.offline.user", 0, true, true, 30_000, WorkPolicy.KEEP)), workers.enqueued)

        // Clearing pending stops the next call from counting as already queued.
        workers.pending.clear()
        activity.isResumed = false
        // A tap with no resumed Activity reports NOT_VISIBLE, and no second UIDT job is scheduled.
        assertEquals(EnsureRunningResult.NOT_VISIBLE, s.ensureRunning(true, TAP))
        assertEquals(1, uidt.scheduled.size)
    }

    @Test
    fun oldSdkOrARejectedUidtJobFallsBackToTheUserWorker() {
        // SDK 33 is below API 34, where user-initiated data-transfer jobs appeared, so UIDT is
        // never attempted.
        assertEquals(EnsureRunningResult.WORKER_ENQUEUED, scheduler(sdk = 33).ensureRunning(true, TAP))
        assertEquals(0, uidt.scheduled.size)
        workers.pending.clear()
        // A rejected UIDT schedule falls back to the worker. That gives one UIDT attempt and two
        // enqueued worker requests.
        uidt.result = UidtScheduleResult.REJECTED
        assertEquals(EnsureRunningResult.WORKER_ENQUEUED, scheduler().ensureRunning(true, TAP))
        assertEquals(1, uidt.scheduled.size)
        assertEquals(2, workers.enqueued.size)
    }

    @Test
    fun pendingUidtJobIsRescheduledOnlyForAChangedNetworkOnAUserCall() {
        // The pending job does not require unmetered, although the network now asks for it.
        uidt.pendingUnmetered = false
        ext.network = JobNetwork.UNMETERED
        val s = scheduler()
        // A call that is not user-initiated keeps the pending job as it is. The tap that follows
        // reschedules it with requireUnmetered true.
        assertEquals(EnsureRunningResult.UIDT_SCHEDULED, s.ensureRunning(false, APP_OPEN))
        assertEquals(0, uidt.scheduled.size)
        assertEquals(EnsureRunningResult.UIDT_SCHEDULED, s.ensureRunning(true, TAP))
        assertEquals(true, uidt.scheduled.single().requireUnmetered)
    }

    @Test
    fun nonUserWorkOnlyRunsInTheForeground() {
        // Only AUTO work is runnable, and it never goes to UIDT or a worker.
        engine.runnable = setOf(JobClass.AUTO)
        val s = scheduler()
        // A visible tap starts it in the foreground, and an invisible one reports NOT_VISIBLE
        // without another start.
        assertEquals(EnsureRunningResult.FOREGROUND_RUNNING, s.ensureRunning(true, TAP))
        activity.isResumed = false
        assertEquals(EnsureRunningResult.NOT_VISIBLE, s.ensureRunning(true, TAP))
        assertEquals(1, starter.starts)
        assertEquals(0, uidt.scheduled.size + workers.enqueued.size)
    }

    @Test
    fun backgroundHandsUserWorkToOneWorkerAndForegroundResetsTheBudgets() {
        val s = scheduler()
        // Backgrounding twice hands the user work to "mv.offline.user" once.
        s.onAppBackgrounded()
        s.onAppBackgrounded()
        assertEquals(listOf("mv.offline.user"), workers.enqueued.map { it.workName })

        // Coming to the foreground resets the continuation count to 0 and clears the data-sync
        // intervals.
        state.update { it.copy(plainContinuations = 4, dataSync = listOf(DataSyncInterval(1, 9))) }
        s.onAppForegrounded()
        assertEquals(0, state.read().plainContinuations)
        assertEquals(emptyList<DataSyncInterval>(), state.read().dataSync)
    }

    @Test
    fun autoUpdateRegistrationFollowsSubscriptionsWithADebounce() {
        ext.autoSubs = true
        val s = scheduler()
        // Subscriptions register the periodic auto-update work, recorded as 6 to 1.
        s.ensureRunning(false, AUTO)
        assertEquals(6 to 1, workers.periodic)
        ext.autoSubs = false
        // Right after the subscriptions end, the periodic work is not cancelled yet. It is
        // cancelled once, 30 minutes later.
        s.ensureRunning(false, AUTO)
        assertEquals(0, workers.periodicCancels)
        clock.now += 30 * 60_000
        s.ensureRunning(false, AUTO)
        assertEquals(1, workers.periodicCancels)
    }
}
