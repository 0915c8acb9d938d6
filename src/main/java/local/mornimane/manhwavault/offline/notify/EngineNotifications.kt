package local.mornimane.manhwavault.offline.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.text.format.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import local.mornimane.manhwavault.offline.R
import local.mornimane.manhwavault.offline.contracts.Clock
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.host.HostLog
import local.mornimane.manhwavault.offline.host.HostNotice
import local.mornimane.manhwavault.offline.host.HostNotifier
import local.mornimane.manhwavault.offline.host.UidtJobHandle

/**
 * The download notifications: the ongoing progress notification while a host runs, and the
 * summary and attention notices it leaves behind.
 *
 * Progress posts are throttled to one per `notifications.minUpdateIntervalMs`; a post refused by
 * the throttle is delayed on [scope] and then shows the latest snapshot. While a UIDT job is
 * attached, progress goes to the job's own notification instead.
 */
class EngineNotifications(
    private val context: Context,
    policy: OfflinePolicy,
    private val clock: Clock,
    private val scope: CoroutineScope,
) : HostNotifier {

    private val manager: NotificationManager? = context.getSystemService(NotificationManager::class.java)
    private val throttle = NotificationThrottle(policy.notifications.minUpdateIntervalMs)

    @Volatile
    private var latest: String = ""

    @Volatile
    private var hostKind: HostKind = HostKind.NONE

    @Volatile
    private var uidt: UidtJobHandle? = null

    /** The delayed progress post, if one is waiting out the throttle. Guarded by `this`. */
    private var pendingPost: Job? = null

    init {
        // LOW importance: the progress notification updates often and must not make a sound.
        manager?.createNotificationChannel(
            NotificationChannel(NotificationIds.CHANNEL_ID, NotificationTexts.CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW),
        )
    }

    /** The last progress snapshot, `""` before any. */
    fun latestSnapshot(): String = latest

    override fun onHostKindChanged(kind: HostKind) {
        hostKind = kind
        if (kind != HostKind.NONE) {
            postProgress()
            return
        }
        synchronized(this) {
            pendingPost?.cancel()
            pendingPost = null
        }
        throttle.reset()
        // An attached UIDT job owns the notification; detachUidt removes it.
        if (uidt == null) cancel(NotificationIds.PROGRESS)
    }

    override fun engineAttention(kind: String, text: String) {
        val id = if (kind == "new-chapters") NotificationIds.SUMMARY else NotificationIds.ATTENTION
        post(id, plainNotice(NoticeContent(id, NotificationTexts.APP_TITLE, text)))
    }

    override fun attachUidt(handle: UidtJobHandle) {
        uidt = handle
    }

    override fun detachUidt(handle: UidtJobHandle) {
        if (uidt !== handle) return
        uidt = null
        // The job ends with JOB_END_NOTIFICATION_POLICY_DETACH, which leaves its notification up.
        if (hostKind == HostKind.NONE) cancel(NotificationIds.PROGRESS)
    }

    override fun onProgress(snapshotJson: String) {
        latest = snapshotJson
        // Without a running host nothing is shown; the snapshot waits for the next host.
        if (hostKind != HostKind.NONE || uidt != null) scheduleProgress()
    }

    override fun notice(notice: HostNotice, snapshotJson: String, committedDelta: Int, retryAtMs: Long?) {
        val content = NotificationTexts.notice(notice, SnapshotView.parse(snapshotJson), committedDelta, retryAtMs, ::formatTime)
        if (content == null) {
            // NONE clears the standing attention notice.
            if (notice == HostNotice.NONE) cancel(NotificationIds.ATTENTION)
            return
        }
        post(content.id, plainNotice(content))
    }

    /** The progress notification for [snapshotJson] under [hostKind]; also the FGS and UIDT notification. */
    fun buildProgress(snapshotJson: String, hostKind: HostKind): Notification {
        val content = NotificationTexts.progress(SnapshotView.parse(snapshotJson), hostKind, ::formatTime)
        val builder = builder()
            .setContentTitle(content.title)
            .setContentText(content.text)
            .setSubText(content.subText)
            .setProgress(content.max, content.progress, content.indeterminate)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        if (content.showActions) {
            builder.addAction(action(NotificationIds.ACTION_PAUSE, NotificationIds.REQUEST_PAUSE, NotificationTexts.ACTION_PAUSE))
            builder.addAction(action(NotificationIds.ACTION_CANCEL, NotificationIds.REQUEST_CANCEL, NotificationTexts.ACTION_CANCEL))
        }
        return builder.build()
    }

    /** Posts now if the throttle allows, otherwise once its interval has passed. */
    private fun scheduleProgress() {
        val waitMs = throttle.offer(clock.nowMs())
        if (waitMs == 0L) {
            postProgress()
            return
        }
        synchronized(this) {
            if (pendingPost?.isActive == true) return
            pendingPost = scope.launch {
                delay(waitMs)
                synchronized(this@EngineNotifications) { pendingPost = null }
                scheduleProgress()
            }
        }
    }

    private fun postProgress() {
        val handle = uidt
        if (handle != null) {
            handle.showProgress(latest)
            return
        }
        val kind = hostKind
        // Without a running host there is no progress to show.
        if (kind == HostKind.NONE) return
        post(NotificationIds.PROGRESS, buildProgress(latest, kind))
    }

    private fun plainNotice(content: NoticeContent): Notification =
        builder()
            .setContentTitle(content.title)
            .setContentText(content.text)
            .setAutoCancel(true)
            .build()

    private fun builder(): Notification.Builder =
        Notification.Builder(context, NotificationIds.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_offline_download)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    NotificationIds.REQUEST_OPEN,
                    Intent(Intent.ACTION_VIEW, Uri.parse(NotificationIds.LIBRARY_URI))
                        .setPackage(context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )

    /** A button that broadcasts [action] to [NotificationActionReceiver]. */
    private fun action(action: String, requestCode: Int, label: String): Notification.Action {
        val intent = Intent(context, NotificationActionReceiver::class.java).setAction(action)
        val pending = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(
            Icon.createWithResource(context, R.drawable.ic_stat_offline_download),
            label,
            pending,
        ).build()
    }

    private fun formatTime(atMs: Long): String = DateFormat.getTimeFormat(context).format(Date(atMs))

    /** A refused post (e.g. notifications not permitted) is only logged. */
    private fun post(id: Int, notification: Notification) {
        try {
            manager?.notify(id, notification)
        } catch (e: RuntimeException) {
            HostLog.w("Notification $id not posted", e)
        }
    }

    private fun cancel(id: Int) {
        manager?.cancel(id)
    }
}
