package local.mornimane.manhwavault.offline.host

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkInfo
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.notify.NotificationIds

/**
 * [CoroutineWorker] that hosts one transfer scope, named by its input data, and delegates the run
 * to the transfer worker of the process-wide runtime. Foreground promotion is best-effort: when
 * the system rejects it, the run goes on in plain mode instead of failing.
 */
internal class OfflineTransferWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * The same name keys the transfer worker's run and stop calls and prefixes every log line of
     * this run.
     */
    private val workName: String = inputData.getString(HostWork.INPUT_WORK_NAME) ?: HostWork.USER

    @Suppress("DEPRECATION")
    override suspend fun getForegroundInfo(): ForegroundInfo = foregroundInfo(applicationContext)

    override suspend fun doWork(): Result {
        val runtime = try {
            OfflineRuntime.get(applicationContext)
        } catch (e: Exception) {
            HostLog.e("$workName could not start the runtime", e)
            // A runtime that fails to start is retried rather than failed, so WorkManager
            // schedules the run again.
            return Result.retry()
        }

        return try {
            // The transfer worker only answers success or retry, so this worker never returns a
            // failure.
            when (runtime.transferWorker.run(workName, ::promote)) {
                WorkerResult.SUCCESS -> Result.success()
                WorkerResult.RETRY -> Result.retry()
            }
        } catch (cancelled: CancellationException) {
            // Tell the engine the run was stopped and whether the foreground service timed out;
            // a reason that cannot be read counts as no timeout.
            val fgsTimeout = try {
                stopReason == WorkInfo.STOP_REASON_FOREGROUND_SERVICE_TIMEOUT
            } catch (e: RuntimeException) {
                false
            }
            runtime.transferWorker.onStopped(workName, fgsTimeout)
            // Rethrown so the coroutine stays cancelled; returning a Result here would end the run
            // as if it had finished.
            throw cancelled
        }
    }

    /**
     * Best-effort foreground promotion, called by the transfer worker's run. Returns whether the
     * worker was promoted; a rejected promotion is logged and the run continues in plain mode.
     */
    private suspend fun promote(): Boolean = try {
        @Suppress("DEPRECATION")
        setForeground(foregroundInfo(applicationContext))
        true
    } catch (e: IllegalStateException) {
        HostLog.w("$workName: foreground promotion refused; plain mode", e)
        false
    } catch (e: SecurityException) {
        HostLog.w("$workName: foreground promotion not permitted; plain mode", e)
        false
    } catch (e: IllegalArgumentException) {
        // The system rejected the foreground notification or its arguments; only the promotion
        // failed, the transfer itself can still run.
        HostLog.w("$workName: foreground promotion rejected; plain mode", e)
        false
    }

    companion object {
        fun foregroundInfo(context: Context): ForegroundInfo {
            val notifications = HostProcess.notifications(context)
            val notification = notifications.buildProgress(
                notifications.latestSnapshot(),
                HostKind.WORKER_FGS,
            )
            // The constructor that takes a foreground service type exists from API 29; older
            // systems get only the id and the notification.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Id 7300 is the same id the UIDT service uses for its notification.
                ForegroundInfo(
                    NotificationIds.PROGRESS,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
            } else {
                ForegroundInfo(NotificationIds.PROGRESS, notification)
            }
        }
    }
}
