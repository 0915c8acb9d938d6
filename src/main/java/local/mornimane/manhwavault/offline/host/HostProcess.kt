/*
 * Per-process holder: callers share one IO scope whose failed children are logged without
 * cancelling siblings, and get policy and notifications through double-checked lazy creation, with
 * notifications built on that same policy and scope.
 */
package local.mornimane.manhwavault.offline.host

import android.content.Context

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.OfflinePolicyLoader
import local.mornimane.manhwavault.offline.contracts.SystemClockSource
import local.mornimane.manhwavault.offline.notify.EngineNotifications

/**
 * Process-wide host state: a supervised IO coroutine scope, the UIDT job
 * controller, and the lazily created offline policy and engine notifications.
 */
object HostProcess {
    val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, throwable ->
            HostLog.e("Host coroutine failed", throwable)
        },
    )
    val uidtJobs = UidtJobController(scope)

    @Volatile
    private var policy: OfflinePolicy? = null

    @Volatile
    private var notifications: EngineNotifications? = null

    /**
     * The fast path reads the volatile field without locking; the second check inside the lock
     * stops two threads from both loading. The application context is used so no shorter-lived
     * context is kept.
     */
    fun policy(context: Context): OfflinePolicy =
        policy ?: synchronized(this) {
            policy ?: OfflinePolicyLoader.load(context.applicationContext).also { policy = it }
        }

    fun notifications(context: Context): EngineNotifications =
        notifications ?: synchronized(this) {
            // Calls policy(context) while already holding this monitor, which works because JVM
            // locks are reentrant.
            notifications
                ?: EngineNotifications(
                    context.applicationContext,
                    policy(context),
                    SystemClockSource,
                    scope,
                ).also { notifications = it }
        }
}
