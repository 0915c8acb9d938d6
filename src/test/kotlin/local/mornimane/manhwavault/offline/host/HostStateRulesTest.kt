/*
 * Checks the host bookkeeping rules with in-memory state and a fake clock and engine. One test
 * checks data-sync time over a rolling window and the foreground-service budget it leaves. Two
 * tests check exit records read at startup: they may place a task-manager hold, which is reported
 * once, and a cursor stops the same records from counting twice. The last test checks the rule
 * that decides whether an exit falls inside a run.
 */
package local.mornimane.manhwavault.offline.host

import kotlinx.coroutines.runBlocking
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.HostsPolicy
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostStateRulesTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with its own clock, engine
     * and empty state store.
     */
    private val clock = FakeClock()
    private val engine = FakeEngine()
    private val state = InMemoryHostStateStore()
    private val policy = OfflinePolicy()

    /**
     * Union [0,20] plus [30,40] is 30 ms at time 40 with a 100 ms window. At 105 the window starts
     * at 5, so [5,20] adds 15 and [30,40] adds 10, giving 25.
     */
    @Test
    fun dataSyncTimeIsTheUnionOfIntervalsInsideTheRollingWindow() {
        val spans = listOf(DataSyncInterval(0, 10), DataSyncInterval(5, 20), DataSyncInterval(30, 40))
        assertEquals(30, DataSyncLedger.usedMs(spans, 40, 100))
        assertEquals(25, DataSyncLedger.usedMs(spans, 105, 100))
    }

    @Test
    fun fgsBudgetIsCappedByWhatTheWindowLeavesFromApi35() {
        // Budget 600 000 ms, limit 1 000 000 ms per 10 000 000 ms window.
        val hosts = HostsPolicy(workerFgsBudgetMs = 600_000, dataSyncLimitMs = 1_000_000, dataSyncWindowMs = 10_000_000)
        val ledger = DataSyncLedger(state, OfflinePolicy(hosts = hosts))
        // One interval from now to now+700 000 uses 700 000 ms of the window, which leaves 300 000
        // ms under the limit.
        val start = ledger.begin(clock.now)
        ledger.touch(start, clock.now + 300_000)
        ledger.end(start, clock.now + 700_000)
        clock.now += 700_000
        // On API 34 the full budget comes back, and from API 35 it is cut to what the window
        // leaves, min(600 000, 300 000).
        assertEquals(600_000, ledger.fgsBudgetMs(clock.now, 34))
        assertEquals(300_000, ledger.fgsBudgetMs(clock.now, 35))
        // Once marked exhausted the budget is 0 in the same window. One full window later the
        // whole 600 000 ms budget is back.
        ledger.markExhausted(clock.now)
        assertEquals(0, ledger.fgsBudgetMs(clock.now, 35))
        assertEquals(600_000, ledger.fgsBudgetMs(clock.now + 10_000_000, 35))
    }

    @Test
    fun taskManagerStopDuringARunHoldsTheHostAndIsReportedOnce() {
        var killedAt: HostState? = null
        // The snapshot taken inside the run is what a kill at that moment would leave behind.
        engine.onRun = { killedAt = state.read() }
        runBlocking { LeaseRunner(engine, LeaseRegistry(), state, NoWakeLocks, clock, policy).run(HostSlot.FOREGROUND, HostKind.FOREGROUND, null) }
        // During the run only the start and heartbeat times are written. The end time comes only
        // after the run returns.
        assertEquals(HostState(lastRunStartedAtMs = clock.now, runHeartbeatAtMs = clock.now), killedAt)
        assertEquals(clock.now, state.read().lastRunEndedAtMs)

        // Only what the run wrote before the kill survives it.
        val store = InMemoryHostStateStore(killedAt!!)
        val at = clock.now + 30_000
        // The second record lies 5 ms after the first and the third lies 30 s before the run
        // started. The assertions show that only the first sets the hold, while the cursor still
        // moves up to the newest record, at+5.
        val exits = listOf(ExitRecord(at, true, "stop app"), ExitRecord(at + 5, false, "stop app"), ExitRecord(at - 60_000, true, "stop app"))
        val monitor = ExitReasonMonitor(store, EngineExtras(engine, policy), { exits }, policy)
        monitor.evaluateAtStartup()
        assertEquals(HostHold(HoldReason.TASK_MANAGER, at), store.read().hold)
        assertEquals(at + 5, store.read().exitReasonsCheckedUpToMs)
        // The engine is told to stop exactly once, with the reason "stopped-by-user".
        assertEquals(listOf("stopped-by-user"), engine.stops)
        // consume hands out the hold time once and then returns null.
        assertEquals(at, monitor.consume())
        assertNull(monitor.consume())

        // The cursor has passed these records, so a second start finds nothing new.
        store.update { it.copy(hold = null) }
        monitor.evaluateAtStartup()
        assertNull(store.read().hold)
    }

    @Test
    fun exitsOutsideTheRunOrBeforeUserIntentDoNotCount() {
        // The run started at 1 000 and its last heartbeat was at 5 000. The last argument is 3
        // 000.
        val run = HostState(lastRunStartedAtMs = 1_000, runHeartbeatAtMs = 5_000)
        // An exit at 7 000 counts and one at 9 000 does not. An exit also stops counting once the
        // run has an end time, or once user intent was recorded after the exit.
        assertTrue(ExitReasonRule.qualifies(7_000, run, 3_000))
        assertFalse(ExitReasonRule.qualifies(9_000, run, 3_000))
        assertFalse(ExitReasonRule.qualifies(7_000, run.copy(lastRunEndedAtMs = 5_000), 3_000))
        assertFalse(ExitReasonRule.qualifies(7_000, run.copy(lastUserIntentAtMs = 7_500), 3_000))
        // Both "stop app" and "Stop App (task manager)" are taken as task-manager stops, so the
        // match is not an exact, case-sensitive comparison.
        assertTrue(ExitReasonRule.isTaskManagerStop(ExitRecord(1, true, "Stop App (task manager)")))
        assertFalse(ExitReasonRule.isTaskManagerStop(ExitRecord(1, true, "crash")))

        // With a pending user stop and no exit records, consume returns nothing and still clears
        // the pending stop.
        val resumed = InMemoryHostStateStore(HostState(pendingUserStopAtMs = 10, lastUserIntentAtMs = 10))
        assertNull(ExitReasonMonitor(resumed, EngineExtras(engine, policy), { emptyList() }, policy).consume())
        assertNull(resumed.read().pendingUserStopAtMs)
    }
}
