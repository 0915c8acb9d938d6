/*
 * Gives JavaScript two promise-based calls that schedule or cancel one delayed
 * OfflineContinuationWork run. WorkManager sees both calls under one fixed unique work name, so a
 * new request competes only with that same pending job. Failures reject the promise with a fixed
 * error code and do not throw across the bridge.
 */
package local.mornimane.manhwavault

import java.util.concurrent.TimeUnit
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OfflineWorkSchedulerModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ManhwaVaultOfflineWorkScheduler"

    @ReactMethod
    fun schedule(delayMs: Double, replacePending: Boolean, promise: Promise) {
        try {
            val request = OneTimeWorkRequestBuilder<OfflineContinuationWork>()
                .setInitialDelay(delayMs.toLong(), TimeUnit.MILLISECONDS)
                .build()
            // REPLACE cancels any pending run and restarts the delay, while KEEP leaves an
            // existing run in place and drops this request.
            val policy = if (replacePending) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
            WorkManager.getInstance(reactContext).enqueueUniqueWork(UNIQUE_WORK, policy, request)
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("OFFLINE_WORK_SCHEDULE_FAILED", error)
        }
    }

    @ReactMethod
    fun cancel(promise: Promise) {
        try {
            // Cancelling when no work is enqueued still resolves.
            WorkManager.getInstance(reactContext).cancelUniqueWork(UNIQUE_WORK)
            promise.resolve(null)
        } catch (error: Exception) {
            promise.reject("OFFLINE_WORK_CANCEL_FAILED", error)
        }
    }

    companion object {
        private const val UNIQUE_WORK = "MANHWA_VAULT_OFFLINE_DOWNLOAD"
    }
}
