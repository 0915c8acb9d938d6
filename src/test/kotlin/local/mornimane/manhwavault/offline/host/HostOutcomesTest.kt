/*
 * These tests wire the host's run-to-next-step pieces by hand on fakes. TransferWorkerLogic runs
 * leases through LeaseRunner and hands follow-up work to HostScheduler, DataSyncLedger charges
 * promoted time, HostOutcomes maps engine outcomes to finishes, and UidtJobController runs UIDT
 * jobs. JUnit rebuilds every field for each test. The fake engine's outcome, retry time, onRun
 * hook and progress JSON choose the case. FakeClock moves only when a test advances it, so ledger
 * and retry figures are exact.
 */
package local.mornimane.manhwavault.offline.host

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.JobClass
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.RunOutcome
import local.mornimane.manhwavault.offline.contracts.RunOutcome.Kind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostOutcomesTest {
    private val clock = FakeClock()
    /**
     * Only MANUAL work is runnable, so every run takes a lease unless a hold blocks it.
     */
    private val engine = FakeEngine(runnable = setOf(JobClass.MANUAL))
    private val state = InMemoryHostStateStore()
    private val workers = FakeWorkers()
    private val notifier = FakeNotifier()
    private val policy = OfflinePolicy()
    private val ledger = DataSyncLedger(state, policy)
    private val registry = LeaseRegistry()
    private val extras = EngineExtras(engine, policy, FakeExtensions())
    private val runner = LeaseRunner(engine, registry, state, NoWakeLocks, clock, policy)
    /**
     * Built with SDK level 35.
     */
    private val scheduler = HostScheduler(
        engine, extras, FakeActivity(), FakeUidt(), workers, registry, FakeStarter(), state, ledger, policy, 35, clock,
    )
    /**
     * The logic shares the engine, state and ledger with the other fields, so the assertions read
     * what a run changed.
     */
    private val logic = TransferWorkerLogic(engine, runner, scheduler, state, ledger, notifier, policy, 35, clock)

    /**
     * The lambda answers whether the run may promote to the foreground. It defaults to false, so
     * runs are plain.
     */
    private fun run(name: String, promote: Boolean = false) = runBlocking { logic.run(name) { promote } }

    @Test
    fun plainBudgetRunsContinueUpToTheCap() {
        // A plain run that exhausts its budget is continued by enqueueing "mv.offline.cont" 60 s
        // later, appended after any running work, and the continuation counter rises to 1.
        engine.outcome = RunOutcome(Kind.BUDGET_EXHAUSTED, true, null)
        assertEquals(WorkerResult.SUCCESS, run("mv.offline.cont"))
        assertEquals(listOf(HostKind.WORKER_PLAIN), engine.leases)
        assertEquals(WorkRequestSpec("mv.offline.cont", 60_000, false, false, 30_000, WorkPolicy.APPEND_AFTER_RUNNING), workers.enqueued.single())
        assertEquals(1, state.read().plainContinuations)

        // At 10 continuations the cap is reached. No second request is enqueued, and across both
        // runs the notices are PLAIN_SLOW and then CONTINUE_LIMIT.
        state.update { it.copy(plainContinuations = 10) }
        run("mv.offline.cont")
        assertEquals(1, workers.enqueued.size)
        assertEquals(listOf(HostNotice.PLAIN_SLOW, HostNotice.CONTINUE_LIMIT), notifier.notices.map { it.first })
    }

    @Test
    fun promotedRunIsChargedToTheDataSyncLedgerAndSummarised() {
        engine.progressJson.value = snapshot(2)
        state.update { it.copy(plainContinuations = 3) }
        // During the run the clock moves 60 s and progress goes from snapshot(2) to snapshot(5).
        engine.onRun = { clock.now += 60_000; engine.progressJson.value = snapshot(5) }
        assertEquals(WorkerResult.SUCCESS, run("mv.offline.user", promote = true))
        assertEquals(listOf(HostKind.WORKER_FGS), engine.leases)
        // The ledger charges the whole 60,000 ms run. The summary delta is 5 - 2 = 3.
        assertEquals(60_000, ledger.usedMs(clock.now))
        assertEquals(listOf(HostNotice.SUMMARY to null), notifier.notices)
        assertEquals(listOf(3), notifier.deltas)
        // A promoted run resets the plain-continuation count from 3 to 0.
        assertEquals(0, state.read().plainContinuations)

        // Once the ledger is exhausted, the promote lambda must never be asked, which the fail
        // call enforces, and the run leases as a plain worker.
        ledger.markExhausted(clock.now)
        runBlocking { logic.run("mv.offline.user") { fail("promoted without budget"); true } }
        assertEquals(HostKind.WORKER_PLAIN, engine.leases.last())
    }

    @Test
    fun networkWaitRetriesAndARetryWaitQueuesTheRetryWorker() {
        engine.outcome = RunOutcome(Kind.WAITING_NETWORK, true, null)
        // Waiting for a network makes a user run return RETRY to WorkManager.
        assertEquals(WorkerResult.RETRY, run("mv.offline.user"))
        engine.outcome = RunOutcome(Kind.WAITING_RETRY, false, null)
        // The retry is due 120 s ahead, so the retry worker is enqueued with a delay of 120,000
        // ms, and the notice carries that due time.
        engine.retryAtMs = clock.now + 120_000
        assertEquals(WorkerResult.SUCCESS, run("mv.offline.retry"))
        assertEquals(WorkRequestSpec("mv.offline.retry", 120_000, false, false, 30_000, WorkPolicy.APPEND_AFTER_RUNNING), workers.enqueued.single())
        assertEquals(listOf(HostNotice.WAITING_NETWORK to null, HostNotice.WAITING_RETRY to clock.now + 120_000), notifier.notices)
    }

    @Test
    fun holdSkipsTheRunAndOnlyAForegroundServiceTimeoutSpendsTheBudget() {
        // While a hold is set, the run returns success without taking a lease.
        state.update { it.copy(hold = HostHold(HoldReason.NOTIFICATION_PAUSE, 1)) }
        assertEquals(WorkerResult.SUCCESS, run("mv.offline.user"))
        assertEquals(0, engine.leases.size)

        // A stop that is not a foreground-service timeout leaves the full worker budget. A timeout
        // stop zeroes it and posts a single FGS_TIMEOUT notice.
        logic.onStopped("mv.offline.user", false)
        assertEquals(policy.hosts.workerFgsBudgetMs, ledger.fgsBudgetMs(clock.now, 35))
        logic.onStopped("mv.offline.user", true)
        assertEquals(0, ledger.fgsBudgetMs(clock.now, 35))
        assertEquals(listOf(HostNotice.FGS_TIMEOUT to null), notifier.notices)
    }

    @Test
    fun uidtAndForegroundOutcomesMapToRescheduleRetryAndNotice() {
        // The UIDT reschedule flag follows the outcome's second field. A WAITING_RETRY passes its
        // own retry time through. A foreground WAITING_RETRY without a time falls back to the
        // given 9.
        assertEquals(UidtFinish(true, null, HostNotice.WAITING_NETWORK), HostOutcomes.uidt(RunOutcome(Kind.WAITING_NETWORK, true, null), 9))
        assertEquals(UidtFinish(true, null, HostNotice.NONE), HostOutcomes.uidt(RunOutcome(Kind.BUDGET_EXHAUSTED, true, null), 9))
        assertEquals(UidtFinish(false, 5, HostNotice.WAITING_RETRY), HostOutcomes.uidt(RunOutcome(Kind.WAITING_RETRY, false, 5), 9))
        assertEquals(UidtFinish(false, null, HostNotice.SUMMARY), HostOutcomes.uidt(RunOutcome(Kind.DRAINED, false, null), 9))
        assertEquals(ForegroundFinish(9, HostNotice.WAITING_RETRY), HostOutcomes.foreground(RunOutcome(Kind.WAITING_RETRY, false, null), 9))
        assertEquals(ForegroundFinish(null, HostNotice.NONE), HostOutcomes.foreground(RunOutcome(Kind.PAUSED_USER, false, null), 9))
    }

    @Test
    fun uidtJobFinishesWithItsOutcomeAndAUserStopHoldsTheHost() {
        engine.outcome = RunOutcome(Kind.WAITING_NETWORK, true, null)
        // The Unconfined dispatcher runs start on this thread, so the job has finished by the time
        // start returns.
        val controller = UidtJobController(CoroutineScope(Dispatchers.Unconfined))
        val handle = FakeHandle(7)
        val deps = UidtRunDeps(engine, runner, HostRunLoop(engine, clock), scheduler, state, extras, notifier, policy, clock)
        // The first run waits for a network, so the job finishes once, asking to be rescheduled,
        // with a WAITING_NETWORK notice.
        controller.start(handle) { deps }
        assertEquals(listOf(true), handle.finished)
        assertEquals(listOf(HostNotice.WAITING_NETWORK to null), notifier.notices)
        assertEquals(listOf(HostKind.UIDT), engine.leases)

        // Stopping by user from inside the run returns false. Because the finished list stays at
        // one entry, this second run ends without another finish call.
        engine.onRun = { assertFalse(controller.stop(7, byUser = true)) }
        controller.start(handle) { deps }
        assertEquals(listOf(true), handle.finished)
        // A user stop holds the host with USER_STOP, stops the engine with "stopped-by-user" and
        // leaves job 7 inactive.
        assertEquals(HoldReason.USER_STOP, state.read().hold?.reason)
        assertEquals(listOf("stopped-by-user"), engine.stops)
        assertFalse(controller.isActive(7))
    }
}
