package local.mornimane.manhwavault.offline.router

import local.mornimane.manhwavault.offline.contracts.WireEnum

/** Lifecycle state of a reader slot. */
enum class ReaderSlotState(override val wire: String) : WireEnum {
    /**
     * WireEnum exposes these strings, not the constant names, so renaming a constant leaves its
     * wire value unchanged.
     */
    PENDING("pending"),
    FETCHING("fetching"),
    READY("ready"),
    FAILED("failed"),
}
