package local.mornimane.manhwavault.offline.host

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import local.mornimane.manhwavault.offline.contracts.EngineControl
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.RunOutcome

/**
 * Starts the single foreground lease while the activity is resumed.
 *
 * A second request while one is running is folded into a rerun instead of
 * dropped: the running loop re-checks at its end, so work enqueued a moment
 * too late is not stranded.
 */
class ForegroundLease(
    private val scope: CoroutineScope,
    internal val runner: LeaseRunner,
    private val runLoop: HostRunLoop,
    private val engine: EngineControl,
    private val activity: ActivityState,
    private val policy: OfflinePolicy,
    private val onFinished: (RunOutcome) -> Unit = {},
) : ForegroundStarter {

    private val running = AtomicBoolean(false)
    private val rerunRequested = AtomicBoolean(false)

    override val isRunning: Boolean get() = running.get()

    override fun ensureStarted(): Boolean {
        // Scheduling only ever starts from visible UI.
        if (!activity.isResumed) return running.get()

        // Only one caller wins this switch. The others ask for a rerun and report true, because a
        // lease is already running.
        if (!running.compareAndSet(false, true)) {
            rerunRequested.set(true)
            return true
        }
        // Drops requests made before this start, so only requests that arrive during this run
        // trigger a rerun.
        rerunRequested.set(false)

        scope.launch {
            var outcome: RunOutcome? = null
            try {
                // Foreground passes run through the loop, which is told
                // whether the activity is still resumed.
                outcome = runLoop.run(
                    policy.hosts.uidtIdleHoldMs,
                    { activity.isResumed },
                ) {
                    runner.run(HostSlot.FOREGROUND, HostKind.FOREGROUND, null)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, which skips onFinished and the rerun check.
                running.set(false)
                throw e
            } catch (e: Exception) {
                HostLog.e("Foreground lease failed", e)
            } finally {
                // Cleared before the rerun check, so the ensureStarted call below can win the
                // switch again.
                running.set(false)
            }
            // Outcome stays null when the loop threw, and then onFinished is not called.
            outcome?.let(onFinished)
            val rerun = rerunRequested.getAndSet(false)
            // ensureStarted declines again if the activity is no longer resumed.
            if (rerun && engine.hasRunnableWork(HostWork.ALL_CLASSES)) ensureStarted()
        }
        return true
    }
}
