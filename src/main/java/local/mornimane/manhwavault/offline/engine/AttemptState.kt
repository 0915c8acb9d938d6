package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.WireEnum

/** Attempt state; [live] is true for ACTIVE and PAUSED. */
enum class AttemptState(override val wire: String) : WireEnum {
    ACTIVE("active"),
    PAUSED("paused"),
    /**
     * Every state from here on makes live false.
     */
    WON("won"),
    LOST("lost"),
    FAILED("failed"),
    CANCELLED("cancelled");

    val live get() = this == ACTIVE || this == PAUSED
}
