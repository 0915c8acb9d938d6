package local.mornimane.manhwavault.offline.router

import kotlin.math.min
import local.mornimane.manhwavault.offline.contracts.GlobalCapPolicy
import local.mornimane.manhwavault.offline.contracts.HostKind
import local.mornimane.manhwavault.offline.contracts.NetworkKind
import local.mornimane.manhwavault.offline.contracts.OfflinePolicy
import local.mornimane.manhwavault.offline.contracts.ThermalLevel
import local.mornimane.manhwavault.offline.contracts.TransferConditions

/**
 * Global caps: the upper limit derived from the transfer conditions.
 * Without network the limit is 0; every other constraint can only lower the base cap, never raise it.
 */
object GlobalPermits {
    fun limit(
        conditions: TransferConditions,
        policy: OfflinePolicy,
    ): Int {
        val caps: GlobalCapPolicy = policy.transfer.globalCap
        // Checked before the base cap, so no network always yields 0 whatever the configured caps
        // are.
        if (conditions.network == NetworkKind.NONE) return 0
        var cap =
            if (conditions.network == NetworkKind.METERED) {
                caps.metered
            } else {
                caps.unmetered
            }
        // Each restriction below only takes a min, so their order is irrelevant and the result
        // never exceeds the base cap. For example, unmetered 8, power save 4 and severe 2 give 2.
        if (conditions.powerSave) cap = min(cap, caps.powerSave)
        when (conditions.thermal) {
            ThermalLevel.MODERATE -> cap = min(cap, caps.thermalModerate)
            ThermalLevel.SEVERE -> cap = min(cap, caps.thermalSevere)
            else -> Unit // other thermal levels: no thermal cap
        }
        if (conditions.readerFocused) cap = min(cap, caps.readerFocused)
        if (conditions.readerScrolling) cap = min(cap, caps.readerScrolling)
        if (conditions.hostKind == HostKind.WORKER_PLAIN) {
            cap = min(cap, caps.workerPlain)
        }
        return cap
    }
}
