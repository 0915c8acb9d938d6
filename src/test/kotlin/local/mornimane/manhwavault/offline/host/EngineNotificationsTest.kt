/*
 * Checks EngineNotifications against Robolectric's notification shadow. Progress appears under id
 * 7300 only while the host kind is not NONE. Updates are throttled to one per 50 ms of the fake
 * clock. An attached UIDT handle takes the progress over. Notices use ids 7301 and 7302. The scope
 * uses Dispatchers.Unconfined, and the throttled update lands asynchronously, which is why one
 * check polls real time.
 */
package local.mornimane.manhwavault.offline.host

import android.app.Notification
import android.app.NotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.NotificationsPolicy
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.notify.EngineNotifications
import local.mornimane.manhwavault.offline.notify.NotificationActionReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val system = app.getSystemService(NotificationManager::class.java)!!
    private val manager = shadowOf(system)
    private val clock = FakeClock()
    private val notifications = EngineNotifications(
        app, OfflinePolicy(notifications = NotificationsPolicy(minUpdateIntervalMs = 50)), clock, CoroutineScope(Dispatchers.Unconfined),
    )

    /**
     * Body text of the notification with this id, or null when none is posted.
     */
    private fun text(id: Int): String? = manager.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun progressShowsWhileAHostRunsWithThrottledUpdates() {
        // With no host running, progress posts nothing, but the channel already exists at low
        // importance.
        notifications.onProgress(snapshot(2))
        assertNull(manager.getNotification(7300))
        assertEquals(NotificationManager.IMPORTANCE_LOW, system.getNotificationChannel("offline-downloads").importance)

        // Switching to WORKER_FGS posts the latest progress at once: one title, 2 of 5 chapters,
        // with Pause and Cancel.
        notifications.onHostKindChanged(HostKind.WORKER_FGS)
        val shown = manager.getNotification(7300)
        assertEquals("Downloading 1 title", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("2 of 5 chapters", text(7300))
        assertEquals(listOf("Pause", "Cancel"), shown.actions.map { it.title.toString() })
        // Pause is a broadcast aimed at NotificationActionReceiver.
        val pause = shadowOf(shown.actions[0].actionIntent)
        assertTrue(pause.isBroadcast)
        assertEquals(NotificationActionReceiver::class.java.name, pause.savedIntent.component!!.className)

        notifications.onProgress(snapshot(3))
        notifications.onProgress(snapshot(4))
        // 3 shows at once, while 4, sent within the interval, is held back until the clock
        // advances 50 ms.
        assertEquals("3 of 5 chapters", text(7300))
        clock.now += 50
        val until = System.currentTimeMillis() + 5_000
        // The held update is posted off this thread, so the test waits up to five real seconds for
        // it.
        while (text(7300) != "4 of 5 chapters" && System.currentTimeMillis() < until) Thread.sleep(10)
        assertEquals("4 of 5 chapters", text(7300))

        // NONE removes the progress notification.
        notifications.onHostKindChanged(HostKind.NONE)
        assertNull(manager.getNotification(7300))
    }

    @Test
    fun attachedUidtJobOwnsTheProgressUntilDetached() {
        val handle = FakeHandle(1)
        // Stands for the job's own notification, which JOB_END_NOTIFICATION_POLICY_DETACH leaves up.
        notifications.onHostKindChanged(HostKind.UIDT)
        notifications.attachUidt(handle)
        // With a handle attached, progress goes to handle.showProgress.
        notifications.onProgress(snapshot(2))
        assertEquals(listOf(snapshot(2)), handle.shown)
        notifications.onHostKindChanged(HostKind.NONE)
        // NONE does not remove 7300 while a handle is attached. Detaching the handle removes it.
        assertNotNull(manager.getNotification(7300))
        notifications.detachUidt(handle)
        assertNull(manager.getNotification(7300))
    }

    @Test
    fun noticesUseTheirOwnIdsAndNoneClearsTheAttention() {
        // WAITING_NETWORK posts to 7302, and SUMMARY with delta 3 posts to 7301.
        notifications.notice(HostNotice.WAITING_NETWORK, "", 0, null)
        notifications.notice(HostNotice.SUMMARY, snapshot(5), 3, null)
        assertEquals("Waiting for network", text(7302))
        assertEquals("Downloaded 3 chapters", text(7301))
        // NONE clears only 7302; the summary stays.
        notifications.notice(HostNotice.NONE, "", 0, null)
        assertNull(manager.getNotification(7302))
        // Attention text reuses id 7302 and leaves the summary alone.
        notifications.engineAttention("auth-lapsed", "Open ManhwaVault to keep downloading")
        assertEquals("Open ManhwaVault to keep downloading", text(7302))
        assertEquals("Downloaded 3 chapters", text(7301))
    }
}
