/*
 * Robolectric tests that start MainApplication and check what the React host and offline work
 * scheduler see from inside the app. The first test sets up MainActivity and checks its theme, the
 * host's current activity, the activity tracker and the scheduler module's name. The second drives
 * the scheduler module's schedule and cancel calls and reads the unique WorkManager work they
 * leave.
 */
package local.mornimane.manhwavault

import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import local.mornimane.manhwavault.offline.host.ActivityTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendTrust

// The activity tracker is installed once a process: the app start runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class MainApplicationTest {
    private val app get() = RuntimeEnvironment.getApplication() as MainApplication

    @Test
    fun appStartsWithItsHostAndActivity() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
        assertSame(activity, app.reactHost.currentActivity)
        // OfflineHostPackage's listener installed the tracker before the activity started.
        assertTrue(ActivityTracker.install(app).isResumed)
        assertEquals("ManhwaVaultOfflineWorkScheduler", app.reactHost.nativeModule("ManhwaVaultOfflineWorkScheduler").getName())

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scheduleEnqueuesTheContinuationThatHandsOnToTheHostAndCancelCancelsIt() {
        // Other tests of this run may have built WorkManager for an earlier application: drop it, then
        // create the manifest's start-up provider as Android does before the app runs.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach {
            // Clearing both static WorkManagerImpl instances lets the provider below build
            // WorkManager for this test's application.
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        BackendTrust.install()
        val host = app.reactHost
        val work = WorkManager.getInstance(app)
        fun infos(name: String = "MANHWA_VAULT_OFFLINE_DOWNLOAD") = work.getWorkInfosForUniqueWork(name).get()

        // Arguments go as Double; the 600_000 delay keeps the first request ENQUEUED long enough
        // to inspect.
        host.callNative("ManhwaVaultOfflineWorkScheduler", "schedule", listOf(600_000.0, false))
        val first = infos().single()
        assertEquals(WorkInfo.State.ENQUEUED, first.state)
        host.callNative("ManhwaVaultOfflineWorkScheduler", "schedule", listOf(600_000.0, false))
        // A second schedule while the work is pending keeps the same id, so the queued request is
        // not replaced.
        assertEquals(first.id, infos().single().id)
        host.callNative("ManhwaVaultOfflineWorkScheduler", "cancel")
        assertEquals(WorkInfo.State.CANCELLED, infos().single().state)

        // A new id shows the cancelled request was replaced by a fresh one.
        host.callNative("ManhwaVaultOfflineWorkScheduler", "schedule", listOf(0.0, true))
        assertNotEquals(first.id, infos().single().id)
        val deadline = System.currentTimeMillis() + 30_000
        // The loop idles the main looper and sleeps until the work succeeds, failing after 30 s.
        while (infos().single().state != WorkInfo.State.SUCCEEDED) {
            check(System.currentTimeMillis() < deadline) { "the continuation did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The finished run left its continuation queued under a unique name of its own.
        assertEquals(WorkInfo.State.ENQUEUED, infos("mv.offline.cont").single().state)
    }
}
