package local.mornimane.manhwavault.offline.host

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.os.PowerManager
import android.provider.Settings
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkInfo
import androidx.work.WorkManager
import expo.modules.kotlin.exception.CodedException
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import android.app.job.JobParameters
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.PersistableBundle
import local.mornimane.manhwavault.offline.engine.JobState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import stubs.backend.Fault

/** The host's jobs as JavaScript and Android start them, on the runtime OfflineRuntime.get builds. */
@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
    /**
     * Holds the rig the test built, so that tearDown can close it; it stays null for a test that
     * built none.
     */
    private var rig: HostRig? = null

    /**
     * Builds a rig and records it for tearDown. Passing validated=false leaves the emulator's
     * unvalidated default network instead of an unmetered Wi-Fi.
     */
    private fun rig(validated: Boolean = true) = HostRig(validated).also { rig = it }

    @After
    fun tearDown() {
        rig?.close()
    }

    @Test
    fun ensureRunningWithNothingQueuedIsNothingToDo() {
        val rig = rig(validated = false)
        // Nothing is queued, so "app-open" has no work to start. The unrecognised reason "later"
        // fails with the coded error rather than returning a result.
        assertEquals("nothing-to-do", rig.host("ensureRunning", true, "app-open"))
        assertEquals("ERR_OFFLINE_HOST_REASON", assertThrows(CodedException::class.java) { rig.host("ensureRunning", true, "later") }.code)
    }

    @Test
    fun ensureRunningDownloadsAutoWorkInTheForegroundWhileVisible() {
        val rig = rig()
        // A resumed Activity makes the caller visible, and auto-class work only runs while the app
        // is visible.
        rig.showActivity()
        rig.queue("auto")
        // The call is not user-initiated, but the auto work still runs in the foreground because
        // an Activity is showing. The test then waits until the series snapshot reaches "done".
        assertEquals("foreground-running", rig.host("ensureRunning", false, "app-open"))
        rig.until { rig.seriesState() == "done" }
    }

    @Test
    fun ensureRunningSchedulesAUidtJobForAVisibleTap() {
        val rig = rig(validated = false)
        rig.showActivity()
        // The queue defaults to the manual class, so a visible tap is handed to a UIDT job instead
        // of being run in place.
        rig.queue()
        assertEquals("uidt-scheduled", rig.host("ensureRunning", true, "tap"))
    }

    @Test
    fun ensureRunningEnqueuesTheUserWorkerForACallTheUserDidNotMake() {
        val rig = rig(validated = false)
        rig.showActivity()
        rig.queue()
        // A visible but not user-initiated "resume" goes to the unique work "mv.offline.user",
        // which the next lines find still ENQUEUED.
        assertEquals("worker-enqueued", rig.host("ensureRunning", false, "resume"))
        val work = WorkManager.getInstance(rig.app).getWorkInfosForUniqueWork("mv.offline.user").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
    }

    @Test
    fun noteUserIntentLiftsTheHoldAndTheEnginesUserStop() {
        val rig = rig(validated = false)
        rig.queue()
        val runtime = rig.runtime
        // The TASK_MANAGER hold and the engine-side user stop both apply, and the test waits until
        // the engine reports no runnable user-class work.
        runtime.state.update { it.copy(hold = HostHold(HoldReason.TASK_MANAGER, 1)) }
        runtime.extras.markStoppedByUser(1)
        rig.until { !runtime.engine.hasRunnableWork(HostWork.USER_CLASSES) }
        // noteUserIntent clears the host hold and the engine's stop, so the queued job becomes
        // runnable again.
        rig.host("noteUserIntent")
        assertNull(runtime.state.read().hold)
        rig.until { runtime.engine.hasRunnableWork(HostWork.USER_CLASSES) }
    }

    @Test
    fun consumeExitReasonsReportsATaskManagerStopOnce() {
        val rig = rig(validated = false)
        // The run started two minutes ago. The heartbeat is 10 s and the exit 20 s after the
        // start, so the recorded exit falls after both.
        val ran = System.currentTimeMillis() - 120_000
        // The state is written straight to the file the host keeps under noBackupFilesDir, so the
        // host finds a run already recorded when it is built.
        FileHostStateStore(File(File(rig.app.noBackupFilesDir, "manhwavault-offline"), "host-state.v1.json"))
            .update { it.copy(lastRunStartedAtMs = ran, runHeartbeatAtMs = ran + 10_000) }
        shadowOf(rig.app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(rig.app.packageName).setTimestamp(ran + 20_000)
                .setReason(ApplicationExitInfo.REASON_USER_REQUESTED).setDescription("stop app").build(),
        )
        // The exit time returns as a Double, as JavaScript numbers do. The second call returns an
        // empty map because the exit is consumed once.
        assertEquals(mapOf("userStoppedAtMs" to (ran + 20_000).toDouble()), rig.host("consumeExitReasons"))
        assertEquals(emptyMap<String, Any>(), rig.host("consumeExitReasons"))
        // Consuming the user-requested exit leaves a TASK_MANAGER hold and posts the attention
        // notice as 7302.
        assertEquals(HoldReason.TASK_MANAGER, rig.runtime.state.read().hold?.reason)
        assertEquals("Stopped - open ManhwaVault to resume", rig.text(7302))
    }

    @Test
    fun requestIgnoreBatteryOptimizationsOpensTheDialogUnlessExempt() {
        val rig = rig(validated = false)
        // Both calls return true; the only difference is whether the settings dialog gets started.
        assertEquals(true, rig.host("requestIgnoreBatteryOptimizations"))
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(rig.app).nextStartedActivity.action)
        // Once the package is exempt, the second call starts no Activity.
        shadowOf(rig.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(rig.app.packageName, true)
        assertEquals(true, rig.host("requestIgnoreBatteryOptimizations"))
        assertNull(shadowOf(rig.app).nextStartedActivity)
    }

    @Test
    fun openBatterySettingsOpensTheOptimizationList() {
        val rig = rig(validated = false)
        assertEquals(true, rig.host("openBatterySettings"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(rig.app).nextStartedActivity.action)
    }

    @Test
    fun getCapabilitiesDescribesTheDevice() {
        val rig = rig(validated = false)
        // The keys are read in a fixed order so that one assertion covers them all. The SDK level
        // arrives as a Double, 35.0.
        val caps = rig.host("getCapabilities") as Map<*, *>
        assertEquals(
            listOf(35.0, "uidt", true, false, true, false, "disabled"),
            listOf("sdkInt", "hostStrategy", "uidtSupported", "ignoringBatteryOptimizations", "notificationsEnabled", "powerSave", "dataSaver").map { caps[it] },
        )
    }

    @Test
    fun transferWorkerDownloadsTheQueueAsADataSyncForegroundService() {
        val rig = rig()
        rig.queue()
        val promotions = mutableListOf<ForegroundInfo>()
        // The work name travels as the worker's input data. The promotions list collects each
        // ForegroundInfo the worker sets.
        val worker = rig.worker(OfflineTransferWorker::class.java, "mv.offline.user", promotions)
        assertEquals(Result.success(), runBlocking { worker.doWork() })
        assertEquals("done", rig.seriesState())
        // The worker promotes exactly once, with notification 7300 and the data-sync service type.
        assertEquals(7300 to ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, promotions.single().let { it.notificationId to it.foregroundServiceType })
        assertEquals("Downloaded 2 chapters", rig.text(7301))
        // The progress notification is removed when the run finishes, leaving only the summary on
        // 7301.
        assertNull(rig.notification(7300))
    }

    @Test
    fun transferWorkerStoppedAtTheForegroundServiceTimeoutSpendsTheDataSyncBudget() {
        val rig = rig()
        // Chapter 701's headers are delayed by 60 s, so the run is still downloading when the test
        // stops it.
        rig.library.release(701)!!.fault = Fault(headersDelayMs = 60_000)
        rig.queue()
        val worker = rig.worker(OfflineTransferWorker::class.java, "mv.offline.user", mutableListOf())
        // startWork returns the worker's future, so the test can cancel it the way WorkManager
        // does.
        val run = worker.startWork()
        rig.until { rig.notification(7300) != null }
        // As WorkManager stops a worker: the reason first, then its future is cancelled.
        worker.stop(WorkInfo.STOP_REASON_FOREGROUND_SERVICE_TIMEOUT)
        run.cancel(true)
        // Waits for the attention notice that the timeout stop posts.
        rig.until { rig.text(7302) != null }
        assertEquals("Android paused background downloads for today - open ManhwaVault to continue", rig.text(7302))
        // A foreground-service-timeout stop spends the whole remaining data-sync budget, so the
        // ledger reports 0.
        assertEquals(0, rig.runtime.ledger.fgsBudgetMs(System.currentTimeMillis(), 35))
    }

    @Test
    fun authWarningIsShownAsAnAttentionNotice() {
        val rig = rig(validated = false)
        // Reading runtime builds it before the short-lived grant replaces the one the rig stored.
        rig.runtime
        // The grant has a one-hour lifetime, renews after 30 minutes and expires absolutely after
        // a day. It is stored as JavaScript would store it.
        rig.storeGrant(rig.backend.mintGrant(lifetimeMs = 3_600_000, renewInMs = 1_800_000, absoluteInMs = 86_400_000))
        assertEquals("Open ManhwaVault within 2 days to keep background downloads authorized", rig.text(7302))
    }

    @Test
    fun autoUpdateWorkerDownloadsAutoWork() {
        val rig = rig()
        rig.queue("auto")
        // The auto-update worker is built with no work name in its input data.
        val worker = rig.worker(OfflineAutoUpdateWorker::class.java, null, mutableListOf())
        assertEquals(Result.success(), runBlocking { worker.doWork() })
        assertEquals("done", rig.seriesState())
    }

    @Test
    fun uidtJobServiceDownloadsTheQueueAndFinishes() {
        val rig = rig()
        rig.queue()
        val service = Robolectric.buildService(OfflineUidtJobService::class.java).create().get()
        // The JobParameters are built directly because no scheduler delivers this job.
        val params = JobParameters(null, "manhwavault.offline", 1, PersistableBundle(), Bundle(), null, 0, false, false, true, null, null, null)
        // onStartJob returns true, so the service keeps the job and finishes it asynchronously.
        // rig.until then waits for jobFinished.
        assertEquals(true, service.onStartJob(params))
        rig.until { shadowOf(service).isJobFinished }
        // The queue drained, so the job finishes without asking to be rescheduled.
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertEquals("done", rig.seriesState())
        assertEquals("Downloaded 2 chapters", rig.text(7301))
    }

    @Test
    fun progressNotificationIsPostedUpdatedAndItsPausePausesTheEngine() {
        val rig = rig()
        // One page only: both stalled on the host's two permits would hold 701 back whenever 702 resolves first.
        rig.library.release(702)!!.pageFaults[1] = Fault(headersDelayMs = 60_000)
        rig.queue()
        // doWork runs on the IO dispatcher so that this thread can keep polling and pressing
        // notification actions.
        val run = CoroutineScope(Dispatchers.IO).async {
            rig.worker(OfflineTransferWorker::class.java, "mv.offline.user", mutableListOf()).doWork()
        }
        // Page 1 of 702 stalls, so 701 finishes alone and the progress text settles on one chapter
        // of two.
        rig.until { rig.text(7300)?.contains("1 of 2 chapters") == true }
        assertEquals("Downloading Solo Climb", rig.notification(7300)!!.extras.getCharSequence("android.title").toString())
        // Sends the Pause action's PendingIntent, as a tap on the notification button would.
        rig.notification(7300)!!.actions.single { it.title == "Pause" }.actionIntent.send()
        rig.until { run.isCompleted }
        // Pausing ends the worker with success. What remains is a NOTIFICATION_PAUSE hold, a
        // series in "paused-user" and no progress notification.
        assertEquals(Result.success(), runBlocking { run.await() })
        assertEquals(HoldReason.NOTIFICATION_PAUSE, rig.runtime.state.read().hold?.reason)
        rig.until { rig.seriesState() == "paused-user" }
        assertNull(rig.notification(7300))
    }

    @Test
    fun progressNotificationCancelDropsTheQueuedDownloads() {
        val rig = rig()
        // Chapter 701's stalled headers keep the run, and so the progress notification, alive
        // until Cancel is sent.
        rig.library.release(701)!!.fault = Fault(headersDelayMs = 60_000)
        rig.queue()
        val run = CoroutineScope(Dispatchers.IO).async {
            rig.worker(OfflineTransferWorker::class.java, "mv.offline.user", mutableListOf()).doWork()
        }
        rig.until { rig.notification(7300) != null }
        rig.notification(7300)!!.actions.single { it.title == "Cancel" }.actionIntent.send()
        rig.until { run.isCompleted }
        assertEquals(Result.success(), runBlocking { run.await() })
        assertEquals(HoldReason.NOTIFICATION_CANCEL, rig.runtime.state.read().hold?.reason)
        // The cancel reaches the engine's store, where job 7 for the owner becomes CANCELLED. No
        // attention notice is posted.
        rig.until { rig.engine.core.store.read { it.job(OWNER, 7) }?.state == JobState.CANCELLED }
        assertNull(rig.notification(7302))
    }
}
