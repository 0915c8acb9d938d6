/*
 * Schedules and inspects user-initiated transfer jobs for OfflineUidtJobService in the
 * JobScheduler namespace named by the policy. Every scheduler call goes through scheduler(), which
 * yields null when the gate in isSupported fails. In that case the queries report nothing pending
 * and schedule reports UNSUPPORTED. Running state comes from the in-process HostProcess registry,
 * not from the scheduler.
 */
package local.mornimane.manhwavault.offline.host

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * User-initiated data transfer jobs through `JobScheduler` (API 34 and up) in the namespace
 * from the [OfflinePolicy].
 *
 * - Without a positive estimate of the download bytes, `NETWORK_BYTES_UNKNOWN` is reported and
 *   no `minimumNetworkChunkBytes` is set.
 * - Whether a job is running is reported by the process itself ([HostProcess.uidtJobs]).
 */
internal class AndroidUidtPort(
    private val context: Context,
    private val policy: OfflinePolicy,
) : UidtPort {
    /**
     * Both bounds must hold. The policy can raise the minimum above API 34 but cannot lower it,
     * because user-initiated jobs need that release.
     */
    override val isSupported: Boolean
        get() =
            Build.VERSION.SDK_INT >= policy.hosts.uidtMinSdk &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    private fun scheduler(): JobScheduler? {
        if (!isSupported) return null
        return context.getSystemService(JobScheduler::class.java)
            ?.forNamespace(policy.hosts.uidtNamespace)
    }

    override fun isPending(jobId: Int): Boolean = scheduler()?.getPendingJob(jobId) != null

    override fun isRunning(jobId: Int): Boolean = HostProcess.uidtJobs.isActive(jobId)

    /**
     * Null when unsupported, when no job is pending, or when the pending job has no network
     * request. False means a pending job that accepts metered networks.
     */
    override fun pendingRequiresUnmetered(jobId: Int): Boolean? =
        scheduler()
            ?.getPendingJob(jobId)
            ?.requiredNetwork
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)

    override fun schedule(request: UidtRequest): UidtScheduleResult {
        val jobScheduler = scheduler() ?: return UidtScheduleResult.UNSUPPORTED
        // SecurityException, IllegalArgumentException and IllegalStateException thrown while
        // building or scheduling become REJECTED with a warning. Any other exception reaches the
        // caller.
        return try {
            val networkRequest =
                NetworkRequest
                    .Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .apply {
                        if (request.requireUnmetered) {
                            addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                        }
                    }.build()
            // Zero or negative estimates count as absent, so an estimate of 0 reports
            // NETWORK_BYTES_UNKNOWN instead of a zero-byte download.
            val estimate = request.estimatedDownloadBytes?.takeIf { it > 0 }
            val builder =
                JobInfo
                    .Builder(request.jobId, ComponentName(context, OfflineUidtJobService::class.java))
                    .setUserInitiated(true)
                    .setRequiredNetwork(networkRequest)
                    .setEstimatedNetworkBytes(
                        estimate ?: JobInfo.NETWORK_BYTES_UNKNOWN.toLong(),
                        JobInfo.NETWORK_BYTES_UNKNOWN.toLong(),
                    ).setRequiresStorageNotLow(true)
                    .setPersisted(true)
                    .setBackoffCriteria(request.backoffMs, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            // The chunk size is set only when the known estimate is at least that large. With a 1
            // MB estimate and a 4 MB minimum chunk, no chunk size is set.
            if (estimate != null && estimate >= request.minimumChunkBytes) {
                builder.setMinimumNetworkChunkBytes(request.minimumChunkBytes)
            }
            // Any result other than RESULT_SUCCESS maps to REJECTED.
            when (jobScheduler.schedule(builder.build())) {
                JobScheduler.RESULT_SUCCESS -> UidtScheduleResult.SCHEDULED
                else -> UidtScheduleResult.REJECTED
            }
        } catch (e: SecurityException) {
            HostLog.w("UIDT schedule not allowed", e)
            UidtScheduleResult.REJECTED
        } catch (e: IllegalArgumentException) {
            HostLog.w("UIDT job rejected", e)
            UidtScheduleResult.REJECTED
        } catch (e: IllegalStateException) {
            HostLog.w("UIDT job rejected", e)
            UidtScheduleResult.REJECTED
        }
    }
}
