/*
 * Turns this package's historical process exit reasons into ExitRecord values, keeping only the
 * timestamp, whether the user asked for the exit, and the description. Below API 30, or without an
 * ActivityManager, it yields an empty list.
 */
package local.mornimane.manhwavault.offline.host

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

/**
 * Reads the latest process exit reasons through [ApplicationExitInfo]. Below API 30 the source
 * *never* returns records.
 */
internal class AndroidExitInfoSource(
    private val context: Context,
) : ExitInfoSource {
    override fun recentExits(): List<ExitRecord> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val activityManager =
            context.getSystemService(ActivityManager::class.java) ?: return emptyList()
        // Pid 0 asks for exits of every process of this package, capped at MAX_RECORDS entries.
        return activityManager
            .getHistoricalProcessExitReasons(context.packageName, 0, MAX_RECORDS)
            .map { exit ->
                ExitRecord(
                    timestampMs = exit.timestamp,
                    userRequested = exit.reason == ApplicationExitInfo.REASON_USER_REQUESTED,
                    description = exit.description,
                )
            }
    }

    private companion object {
        /**
         * Maximum number of exit records requested.
         */
        const val MAX_RECORDS = 16
    }
}
