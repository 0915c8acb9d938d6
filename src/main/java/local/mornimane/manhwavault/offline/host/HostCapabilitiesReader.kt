package local.mornimane.manhwavault.offline.host

import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager

import java.util.LinkedHashMap

import local.mornimane.manhwavault.offline.contracts.OfflinePolicy

/**
 * Reads the diagnostics capability map from the policy and the platform
 * services. Posture only — nothing here is a decision input.
 *
 * A missing or failing service answers the negative, never throws.
 */
object HostCapabilitiesReader {

    /**
     * A LinkedHashMap keeps the keys in the order they are written here.
     */
    fun read(context: Context, policy: OfflinePolicy): Map<String, Any> {
        val sdk = Build.VERSION.SDK_INT
        val caps = LinkedHashMap<String, Any>()
        caps["sdkInt"] = sdk
        // A null manufacturer becomes an empty string. It is lowercased so comparisons ignore
        // case.
        caps["manufacturer"] = (Build.MANUFACTURER ?: "").lowercase()
        caps["hostStrategy"] = policy.effectiveHostStrategy(sdk).wire
        // The policy's own minimum AND the platform floor of API 34.
        caps["uidtSupported"] = sdk >= policy.hosts.uidtMinSdk && sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        caps["ignoringBatteryOptimizations"] = BatteryOptimization.isIgnoring(context)

        caps["notificationsEnabled"] = try {
            // A missing service or a thrown error both read as false.
            context.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() ?: false
        } catch (e: RuntimeException) {
            false
        }

        caps["powerSave"] = try {
            context.getSystemService(PowerManager::class.java)?.isPowerSaveMode ?: false
        } catch (e: RuntimeException) {
            false
        }

        // A missing service maps through the DISABLED status, and an error gives "disabled"
        // directly.
        caps["dataSaver"] = try {
            ConditionsMapping.dataSaverWire(
                context.getSystemService(ConnectivityManager::class.java)?.restrictBackgroundStatus
                    ?: ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED
            )
        } catch (e: RuntimeException) {
            "disabled"
        }

        // Standby bucket needs the usage-stats service (API 28+); when it is
        // unavailable the key is left out.
        if (sdk >= Build.VERSION_CODES.P) {
            try {
                context.getSystemService(UsageStatsManager::class.java)?.let {
                    caps["standbyBucket"] = it.appStandbyBucket
                }
            } catch (e: RuntimeException) {
                // On failure the key is left out rather than defaulted, so readers should treat an
                // absent key as unknown.
                HostLog.w("Standby bucket unavailable", e)
            }
        }
        return caps
    }
}
