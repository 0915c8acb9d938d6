package local.mornimane.manhwavault

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import local.mornimane.manhwavault.offline.host.OfflineRuntime

class OfflineContinuationWork(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Hands the continuation to the offline host's scheduler. Returning success ends this run,
     * so WorkManager schedules no retry.
     */
    override suspend fun doWork(): Result {
        OfflineRuntime.get(applicationContext).hostScheduler.enqueueContinuation(null)
        return Result.success()
    }
}
