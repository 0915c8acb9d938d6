/*
 * Builds WorkManager requests for offline transfers and periodic auto-updates and enqueues them as
 * unique work, so repeated calls under one name are settled by an existing-work policy. Transfers
 * run OfflineTransferWorker and receive their work name as input data. Auto-updates run
 * OfflineAutoUpdateWorker under HostWork.AUTO. Both kinds carry HostWork.TAG.
 */
package local.mornimane.manhwavault.offline.host

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** One-time and periodic WorkManager work. */
internal class AndroidWorkerPort(
    context: Context,
) : WorkerPort {
    private val appContext = context.applicationContext

    /**
     * Looked up from the application context on each access rather than stored, so constructing
     * this port does not touch WorkManager.
     */
    private val workManager: WorkManager
        get() = WorkManager.getInstance(appContext)

    /**
     * Blocks the calling thread for up to five seconds. Work counts as pending while any entry is
     * enqueued, running or blocked. A timeout or other failure is logged and reported as false,
     * and an interruption also restores the thread's interrupt flag.
     */
    override fun isPending(name: String): Boolean =
        try {
            workManager
                .getWorkInfosForUniqueWork(name)
                .get(QUERY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .any { !it.state.isFinished }
        } catch (e: Exception) {
            if (e is InterruptedException) Thread.currentThread().interrupt()
            HostLog.w("isPending($name) failed", e)
            false
        }

    override fun enqueue(spec: WorkRequestSpec) {
        val constraints =
            Constraints
                .Builder()
                .setRequiredNetworkType(
                    if (spec.requireUnmetered) NetworkType.UNMETERED else NetworkType.CONNECTED,
                ).build()
        val request =
            OneTimeWorkRequestBuilder<OfflineTransferWorker>()
                .setConstraints(constraints)
                .setInputData(Data.Builder().put(HostWork.INPUT_WORK_NAME, spec.workName).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, spec.backoffDelayMs, TimeUnit.MILLISECONDS)
                .addTag(HostWork.TAG)
                .apply {
                    // When the expedited quota is used up, the work runs as normal work.
                    if (spec.expedited) {
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    } else if (spec.delayMs > 0) {
                        // Only non-expedited work gets delayMs, since WorkManager rejects
                        // expedited requests that have an initial delay. A delay of 0 or less adds
                        // none.
                        setInitialDelay(spec.delayMs, TimeUnit.MILLISECONDS)
                    }
                }.build()
        val existingPolicy =
            when (spec.policy) {
                WorkPolicy.KEEP -> ExistingWorkPolicy.KEEP
                // APPEND_OR_REPLACE chains the new request after existing work, but starts a fresh
                // chain when that work has failed or been cancelled.
                WorkPolicy.APPEND_AFTER_RUNNING -> ExistingWorkPolicy.APPEND_OR_REPLACE
            }
        workManager.enqueueUniqueWork(spec.workName, existingPolicy, request)
        HostLog.i("Enqueued ${spec.workName} (${spec.policy}, delay ${spec.delayMs} ms, unmetered ${spec.requireUnmetered})")
    }

    override fun ensurePeriodicAutoUpdates(
        periodHours: Int,
        flexHours: Int,
    ) {
        val constraints =
            Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresBatteryNotLow(true)
                .build()
        val request =
            PeriodicWorkRequestBuilder<OfflineAutoUpdateWorker>(
                periodHours.toLong(),
                TimeUnit.HOURS,
                flexHours.toLong(),
                TimeUnit.HOURS,
            ).setConstraints(constraints)
                .addTag(HostWork.TAG)
                .build()
        // UPDATE applies the new period, flex and constraints to an existing schedule while
        // keeping its timing, so repeated calls do not restart the period.
        workManager.enqueueUniquePeriodicWork(
            HostWork.AUTO,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    override fun cancelPeriodicAutoUpdates() {
        workManager.cancelUniqueWork(HostWork.AUTO)
    }

    private companion object {
        /** How long the query in [isPending] waits. */
        const val QUERY_TIMEOUT_SECONDS = 5L
    }
}
