package local.mornimane.manhwavault.offline.host

import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.ThermalLevel

/**
 * Pure mapping from platform readings to the contract's enums — no Android types.
 */
internal object ConditionsMapping {
    // PowerManager thermal status codes.
    const val THERMAL_STATUS_MODERATE = 2
    /**
     * Every status at or above this code counts as SEVERE, including CRITICAL, EMERGENCY and
     * SHUTDOWN.
     */
    const val THERMAL_STATUS_SEVERE = 3

    // ConnectivityManager RESTRICT_BACKGROUND_STATUS_* codes.
    const val RESTRICT_BACKGROUND_STATUS_DISABLED = 1
    /**
     * These values mirror the platform constants and must stay equal to them.
     */
    const val RESTRICT_BACKGROUND_STATUS_WHITELISTED = 2
    const val RESTRICT_BACKGROUND_STATUS_ENABLED = 3

    /**
     * The wire value for a restrict-background status; any unknown status reads as "disabled".
     */
    fun dataSaverWire(status: Int): String =
        when (status) {
            RESTRICT_BACKGROUND_STATUS_ENABLED -> "enabled"
            RESTRICT_BACKGROUND_STATUS_WHITELISTED -> "whitelisted"
            else -> "disabled"
        }

    /** Whether Data Saver is on for this app. */
    fun dataSaverOn(status: Int): Boolean = status == RESTRICT_BACKGROUND_STATUS_ENABLED

    fun thermalLevel(status: Int): ThermalLevel =
        when {
            // NONE (0) and LIGHT (1) fall through to NORMAL.
            status >= THERMAL_STATUS_SEVERE -> ThermalLevel.SEVERE
            status == THERMAL_STATUS_MODERATE -> ThermalLevel.MODERATE
            else -> ThermalLevel.NORMAL
        }

    /**
     * The kind the gating core expects.
     *
     * NONE unless there is a network that is INTERNET-capable and VALIDATED; UNMETERED only
     * when the network reports NOT_METERED, METERED otherwise.
     */
    fun networkKind(
        hasNetwork: Boolean,
        internet: Boolean,
        validated: Boolean,
        notMetered: Boolean,
    ): NetworkKind =
        when {
            // A connected network that is not validated, such as one behind a captive portal,
            // counts as NONE.
            !hasNetwork || !internet || !validated -> NetworkKind.NONE
            notMetered -> NetworkKind.UNMETERED
            else -> NetworkKind.METERED
        }
}
