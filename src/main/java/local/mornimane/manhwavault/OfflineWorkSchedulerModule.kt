package local.mornimane.manhwavault

import androidx.work.WorkManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OfflineWorkSchedulerModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript finds this module by this exact name.
     */
    override fun getName(): String = "ManhwaVaultOfflineWorkScheduler"

    @ReactMethod
    fun schedule(delayMs: Double, replacePending: Boolean, promise: Promise) {
        // Scheduling is a no-op; the promise resolves immediately.
        promise.resolve(null)
    }

    @ReactMethod
    fun cancel(promise: Promise) {
        try {
            // Cancels by unique name, so any work enqueued under UNIQUE_WORK stops, whoever
            // enqueued it.
            WorkManager.getInstance(reactContext).cancelUniqueWork(UNIQUE_WORK)
            promise.resolve(null)
        } catch (error: Exception) {
            // The fixed code lets JavaScript tell cancel failures apart.
            promise.reject("OFFLINE_WORK_CANCEL_FAILED", error)
        }
    }

    companion object {
        private const val UNIQUE_WORK = "MANHWA_VAULT_OFFLINE_DOWNLOAD"
    }
}
