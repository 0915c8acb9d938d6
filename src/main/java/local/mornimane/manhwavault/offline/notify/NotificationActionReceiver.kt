/*
 * Runs the notification's Pause or Cancel request on the offline runtime's actions inside the host
 * coroutine scope. A failure is logged, and the pending broadcast result is then finished either
 * way.
 */
package local.mornimane.manhwavault.offline.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch
import local.mornimane.manhwavault.offline.host.HostLog
import local.mornimane.manhwavault.offline.host.HostProcess
import local.mornimane.manhwavault.offline.host.OfflineRuntime

/**
 * Pause and Cancel from the download notification.
 *
 * The broadcast is kept alive with [goAsync] until the action has run on the
 * host scope.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Any other action returns before goAsync is called, so no pending result is left open.
        if (action != NotificationIds.ACTION_PAUSE && action != NotificationIds.ACTION_CANCEL) return
        // The application context is what the launched coroutine uses, since that coroutine runs
        // after onReceive has returned.
        val appContext = context.applicationContext
        val pending = goAsync()
        HostProcess.scope.launch {
            try {
                val runtime = OfflineRuntime.get(appContext)
                if (action == NotificationIds.ACTION_PAUSE) {
                    runtime.actions.pause()
                } else {
                    runtime.actions.cancel()
                }
            } catch (e: Exception) {
                HostLog.e("Notification action $action failed", e)
            } finally {
                // This runs after success and after a logged failure alike; skipping it would
                // leave the broadcast held open.
                pending.finish()
            }
        }
    }
}
