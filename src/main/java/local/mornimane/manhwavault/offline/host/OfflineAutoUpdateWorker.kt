package local.mornimane.manhwavault.offline.host

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

/**
 * WorkManager worker that runs the offline auto-update. Failures are logged and the work
 * still reports success.
 */
class OfflineAutoUpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        try {
            val outcome = OfflineRuntime.get(applicationContext).autoUpdateWorker.run()
            // A null outcome is logged as held.
            HostLog.i("mv.offline.auto finished: ${outcome?.kind ?: "held"}")
        } catch (e: CancellationException) {
            throw e // cooperative cancellation must reach WorkManager unchanged
        } catch (e: Exception) {
            // logged only; the work is still reported as successful
            HostLog.e("mv.offline.auto failed", e)
        }
        // Reached for every non-cancellation failure, so WorkManager never retries or backs off
        // this work.
        return Result.success()
    }
}
