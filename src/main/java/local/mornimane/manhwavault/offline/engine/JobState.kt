package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.WireEnum

/** Job states with their persisted wire names. */
enum class JobState(override val wire: String) : WireEnum {
    /**
     * Wire strings are persisted, so changing one orphans stored values.
     */
    ACTIVE("active"), DONE("done"), ERROR("error"), CANCELLED("cancelled")
}
