package local.mornimane.manhwavault.offline.host

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Reading and requesting battery-optimization exemption — and nothing else.
 */
object BatteryOptimization {
    /**
     * Is the app exempt right now?
     *
     * If the platform cannot answer, this reads as NOT exempt.
     */
    fun isIgnoring(context: Context): Boolean =
        try {
            // A missing PowerManager gives null, and the == true turns that into false.
            context
                .getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(context.packageName) == true
        } catch (error: RuntimeException) {
            // An unreadable state counts as not exempt.
            false
        }

    /**
     * Ask for the exemption.
     *
     * Returns whether the request intent was actually dispatched — not whether it was granted,
     * which the system shows in a dialog afterwards. Already-granted is a `true` with no
     * dispatch, so a caller can use the return value as "the flow was started".
     *
     * Without [activity] the intent is started from [context] with `NEW_TASK`.
     */
    fun request(
        context: Context,
        activity: Activity?,
    ): Boolean {
        // Already exempt: report the flow as started without showing any dialog.
        if (isIgnoring(context)) return true
        return start(
            context,
            activity,
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")),
        )
    }

    /**
     * Open the system screen where the exemption can be granted by hand.
     */
    fun openSettings(
        context: Context,
        activity: Activity?,
    ): Boolean {
        // The list screen comes first; a false here means no activity handles it or starting it
        // was refused.
        if (start(context, activity, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))) {
            return true
        }
        // Fall back to the app's details screen.
        return start(context, activity, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
    }

    /**
     * Returns true only when startActivity returned without throwing. Exceptions other than the
     * two caught below propagate to the caller.
     */
    private fun start(
        context: Context,
        activity: Activity?,
        intent: Intent,
    ): Boolean =
        try {
            if (activity != null) {
                activity.startActivity(intent)
            } else {
                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK,
                // otherwise the platform rejects the start.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // Dispatched, not granted: the answer comes later from the system.
            true
        } catch (error: ActivityNotFoundException) {
            HostLog.w("No activity for ${intent.action}", error)
            false
        } catch (error: SecurityException) {
            HostLog.w("Not allowed to open ${intent.action}", error)
            false
        }
}
