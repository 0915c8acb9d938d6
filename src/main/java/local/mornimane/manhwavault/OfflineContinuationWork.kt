package local.mornimane.manhwavault

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class OfflineContinuationWork(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Returning success ends this run, so WorkManager schedules no retry.
     */
    override suspend fun doWork(): Result {
        // No native work is done here; the worker reports success immediately.
        return Result.success()
    }
}
