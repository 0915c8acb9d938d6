package local.mornimane.manhwavault.offline.engine

import local.mornimane.manhwavault.offline.contracts.WireEnum

/**
 * The chapter-row state machine. [unfinished] = not yet committed, skipped or cancelled.
 */
enum class ChapterState(override val wire: String) : WireEnum {
    PENDING("pending"),
    RESOLVING("resolving"),
    READY("ready"),
    TRANSFERRING("transferring"),
    /**
     * COMMITTED, SKIPPED and CANCELLED are the only states where unfinished is false.
     */
    COMMITTED("committed"),
    /**
     * PARKED and AWAITING_SOURCE count as unfinished but not active.
     */
    PARKED("parked"),
    AWAITING_SOURCE("awaiting_source"),
    SKIPPED("skipped"),
    CANCELLED("cancelled"),
    ;

    /** Still needs engine work. */
    val unfinished: Boolean get() = this == PENDING || this == RESOLVING || this == READY ||
        this == TRANSFERRING || this == PARKED || this == AWAITING_SOURCE

    /** Mid-flight: being resolved or transferred. */
    val active: Boolean get() = this == RESOLVING || this == READY || this == TRANSFERRING
}
