package local.mornimane.manhwavault.offline.host

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build

/**
 * Liest die letzten Prozeß-Exit-Gründe über [ApplicationExitInfo]. Fehlt API 30, liefert die
 * Quelle *nie* Einträge.
 */
internal class AndroidExitInfoSource(
    private val context: Context,
) : ExitInfoSource {
    override fun recentExits(): List<ExitRecord> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        val activityManager =
            context.getSystemService(ActivityManager::class.java) ?: return emptyList()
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
         * Höchstzahl der abgefragten Exit-Einträge.
         */
        const val MAX_RECORDS = 16
    }
}
