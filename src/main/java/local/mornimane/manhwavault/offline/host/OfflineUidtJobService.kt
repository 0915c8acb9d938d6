package local.mornimane.manhwavault.offline.host

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build

import kotlinx.coroutines.launch

import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.notify.NotificationIds

/**
 * [JobService] that runs offline transfers as user-initiated data transfer jobs on API 34 and
 * above. It shows the progress notification and hands the job to the process-wide UIDT
 * dispatcher; below API 34 it refuses every job.
 */
class OfflineUidtJobService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        // User-initiated data transfer jobs exist only from API 34 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false

        val notifications = HostProcess.notifications(applicationContext)
        // Returning false tells JobScheduler that the job has no work left.
        return try {
            // The job has to show its notification before any other work.
            setNotification(
                params,
                NotificationIds.PROGRESS,
                notifications.buildProgress(notifications.latestSnapshot(), HostKind.UIDT),
                JobService.JOB_END_NOTIFICATION_POLICY_DETACH,
            )
            val handle = Handle(this, params)
            // The dependencies come as a lambda, so OfflineRuntime.get runs only when the
            // dispatcher calls it, not on this path.
            HostProcess.uidtJobs.start(handle) {
                OfflineRuntime.get(applicationContext).uidtDeps
            }
        } catch (e: RuntimeException) {
            HostLog.e("UIDT onStartJob failed", e)
            false
        }
    }

    /**
     * Returns the dispatcher's answer, which JobScheduler reads as whether to reschedule the job.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        // Stop reasons are available from API 31; a stop by the user is reported separately.
        val noReschedule = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            params.stopReason == JobParameters.STOP_REASON_USER
        return HostProcess.uidtJobs.stop(params.jobId, noReschedule)
    }

    override fun onNetworkChanged(params: JobParameters) {
        // Only a live runtime has anything to react to the new network.
        val runtime = OfflineRuntime.peek() ?: return
        val network = params.network
        // Launched on the process scope because this callback cannot suspend; the network is read
        // before the coroutine starts.
        HostProcess.scope.launch { runtime.onJobNetworkChanged(network) }
    }

    /**
     * Binds one job's `JobParameters` to the [UidtJobHandle] seam: the progress notification is
     * `setNotification`'d on `params`, the network-byte reports are the matching
     * `update*NetworkBytes`, the completion the matching `jobFinished`.
     */
    private class Handle(
        private val service: OfflineUidtJobService,
        private val params: JobParameters,
    ) : UidtJobHandle {
        override val jobId: Int = params.jobId

        override fun showProgress(snapshotJson: String) {
            val notifications = HostProcess.notifications(service.applicationContext)
            service.setNotification(
                params,
                NotificationIds.PROGRESS,
                notifications.buildProgress(snapshotJson, HostKind.UIDT),
                JobService.JOB_END_NOTIFICATION_POLICY_DETACH,
            )
        }

        override fun reportTransferredBytes(downloadBytes: Long) {
            // Uploads are always reported as zero; only download bytes are counted.
            service.updateTransferredNetworkBytes(params, downloadBytes, 0L)
        }

        override fun reportEstimatedBytes(downloadBytes: Long) {
            service.updateEstimatedNetworkBytes(params, downloadBytes, 0L)
        }

        override fun finish(reschedule: Boolean) {
            // When reschedule is true, JobScheduler runs the job again later.
            service.jobFinished(params, reschedule)
        }
    }
}
